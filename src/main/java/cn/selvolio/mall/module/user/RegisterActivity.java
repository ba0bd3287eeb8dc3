/*
 * Registers a user with a mobile number and an SMS code. The next button is enabled only while the
 * mobile is valid and the code is exactly six characters. Two identical text watchers recompute
 * that state whenever either field changes. Sending a code starts a one-minute countdown on the
 * send button. The agreement link opens a web page. The screen closes after a successful submit or
 * when an AccountChangeEvent with isLogin arrives.
 */
package cn.selvolio.mall.module.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.entity.event.AccountChangeEvent;
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.PrefUtil;
import com.lantavan.common.util.UriUtils;
import com.lantavan.common.util.ValidateUtil;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.LibraryGate;
import com.lantavan.common.view.ClearEditText;

/**
 * Registration screen. It takes a mobile and a 6-character SMS code and submits them through the
 * same fastLogin call the login screen uses.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stores the latest result of ValidateUtil.isMobile on the mobile field, recomputed by both
     * watchers.
     */
    public boolean isMobileValid;
    /**
     * True only when the code field holds exactly six characters, recomputed by both watchers.
     */
    public boolean isCodeValid;
    private ClearEditText mobileInput;
    private ClearEditText codeInput;
    private Button nextButton;
    private TextView sendSmsButton;
    private TextView agreementView;
    /**
     * Holds the timer started after a code is sent.
     */
    private CountDownTimer countDownTimer;

    /**
     * Only the code is checked here, for being non-empty. The mobile relies on the next button
     * being enabled only while isMobileValid is true.
     */
    private void submitRegister() {
        String mobile = mobileInput.getText().toString();
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            UiUtils.showToast(this, "验证码不能为空！");
            return;
        }
        User account = AccountManager.getInstance().getUser();
        account.verify_code = code;
        account.mobile = mobile;
        // Success only finishes the screen, and nothing is written to preferences, unlike the
        // login screen.
        AccountManager.getInstance().fastLogin(account, new ChainedCallback() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                RegisterActivity.this.finish();
            }

            @Override
            public void onStart() {
                super.onStart();
                if (!RegisterActivity.this.isFinishing()) {
                    UiUtils.showLoadingDialog(RegisterActivity.this);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UiUtils.dismissLoadingDialog(RegisterActivity.this);
            }
        });
    }

    /**
     * Validates the mobile before requesting a code. The countdown starts only after the send
     * succeeds.
     */
    private void sendSmsCode() {
        String mobile = mobileInput.getText().toString();
        if (!ValidateUtil.isMobile(mobile)) {
            UiUtils.showToast(this, "手机号码不正确");
            return;
        }
        AccountManager.getInstance().sendSmsCode(mobile, AccountManager.STATE_LOADING, new ChainedCallback<String>() {
            @Override
            public void onSuccess(String token) {
                super.onSuccess(token);
                RegisterActivity.this.startCountDown();
            }

            @Override
            public void onStart() {
                super.onStart();
                UiUtils.showLoadingDialog(RegisterActivity.this);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UiUtils.dismissLoadingDialog(RegisterActivity.this);
            }
        });
    }

    private void startCountDown() {
        sendSmsButton.setEnabled(false);
        sendSmsButton.setTextColor(getResources().getColor(R.color.tc4));
        // Runs for 60000 ms with 1000 ms ticks and shows whole seconds left. When it ends, the
        // button is re-enabled with the "click to resend" text and colour tc8.
        countDownTimer = new CountDownTimer(1 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendSmsButton.setText(millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                sendSmsButton.setEnabled(true);
                sendSmsButton.setText("点击重发验证码");
                sendSmsButton.setTextColor(getResources().getColor(R.color.tc8));
            }
        }.start();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBar.setTitle("注册");
        titleBar.setDividerHeight(0);//去掉分割线
        // The prefilled text is set before the watchers are attached, so it does not trigger
        // validation. The button stays disabled even when the saved mobile is valid.
        mobileInput.setText(PrefUtil.getString(BaseApp.getContext(), "user_mobile"));
        nextButton.setEnabled(false);
        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                isMobileValid = ValidateUtil.isMobile(mobileInput.getText().toString());
                // The isEmpty test is covered by the length test. For example "12345" gives false
                // and "123456" gives true. Length counts characters, not digits.
                isCodeValid = !codeInput.getText().toString().isEmpty() && codeInput.getText().toString().length() == 6;
                nextButton.setEnabled(isMobileValid && isCodeValid);
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Repeats the mobile watcher's logic, so editing either field gives the same
                // button state.
                isMobileValid = ValidateUtil.isMobile(mobileInput.getText().toString());
                isCodeValid = !codeInput.getText().toString().isEmpty() && codeInput.getText().toString().length() == 6;
                nextButton.setEnabled(isMobileValid && isCodeValid);
            }
        });
    }

    @Override
    protected boolean needsLogin() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Only the three views registered in initViews reach this method.
        switch (v.getId()) {
            case R.id.btn_next:
                // The click is logged before submitRegister, even when submitRegister then rejects
                // an empty code.
                LibraryGate.logEvent(this, "click_code_login");
                submitRegister();
                break;
            case R.id.btn_agreement:
                // Opens the agreement page through UriUtils.openUrl.
                UriUtils.openUrl(this, "https://shop.example/app-agreement");
                break;
            case R.id.tv_sendSms:
                sendSmsCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEvent(AccountChangeEvent event) {
        super.onEvent(event);
        if (event.isLogin) {
            finish();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_register);
        // These views must be bound here, because onInitData sets text on them and attaches
        // watchers.
        nextButton = (Button) findViewById(R.id.btn_next);
        sendSmsButton = (TextView) findViewById(R.id.tv_sendSms);
        mobileInput = (ClearEditText) findViewById(R.id.edit_mobile);
        codeInput = (ClearEditText) findViewById(R.id.edit_verifycode);
        agreementView = (TextView) findViewById(R.id.btn_agreement);

        nextButton.setOnClickListener(this);
        sendSmsButton.setOnClickListener(this);
        agreementView.setOnClickListener(this);
    }
}
