/*
 * Binds a phone number to the current user. The user enters a mobile number and a six-character
 * code, can request an SMS code, and on submit the number, code and the intent's bind_id are
 * written into the AccountManager user, which is then sent to fastLogin. Two identical text
 * watchers recompute both validity flags on every edit, so the next button turns on only when both
 * fields pass. The screen closes itself when an AccountChangeEvent reports a login. onInitData
 * uses views assigned in initViews, so it relies on initViews having run first.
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

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.entity.event.AccountChangeEvent;
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.ValidateUtil;
import com.lantavan.common.util.LibraryGate;
import com.lantavan.common.view.ClearEditText;

/**
 * 绑定手机号
 */
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {

    private Button nextButton;
    private TextView sendSmsView;
    private CountDownTimer countDownTimer;
    private ClearEditText verifyCodeEdit;
    private ClearEditText mobileEdit;
    private String bindId;
    private String type;

    private TextView tipView;

    /**
     * Both flags are recomputed from both fields on every edit, not just from the field that
     * changed.
     */
    public boolean mobileValid;
    public boolean codeValid;

    @Override
    protected boolean needsLogin() {
        return false;
    }

    /**
     * The empty-code check repeats the watcher's rule as a last guard before the request.
     */
    private void submitBind() {
        String mobile = mobileEdit.getText().toString();
        String verifyCode = verifyCodeEdit.getText().toString();

        if (TextUtils.isEmpty(verifyCode)) {
            UiUtils.showToast(this, "验证码不能为空！");
            return;
        }

        // The user object held by AccountManager is changed in place; these three fields are what
        // fastLogin receives.
        User selfInfo = AccountManager.getInstance().getUser();

        selfInfo.verify_code = verifyCode;
        selfInfo.mobile = mobile;
        selfInfo.bind_id = bindId;

        // Closing the screen happens in onEvent, once an AccountChangeEvent with isLogin arrives.
        AccountManager.getInstance().fastLogin(selfInfo, new ActivityCallback(this));
    }

    /**
     * A loading dialog covers the request from onStart to onFinish. The countdown starts only on
     * success, so a failed send leaves the button usable.
     */
    private void sendVerifyCode() {
        final String mobile = mobileEdit.getText().toString();

        AccountManager.getInstance().sendSmsCode(mobile, AccountManager.STATE_LOADING, new ChainedCallback<String>() {
            @Override
            public void onSuccess(String data) {
                super.onSuccess(data);
                // 倒计时
                startCountdown();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UiUtils.dismissLoadingDialog(BindPhoneActivity.this);
            }

            @Override
            public void onStart() {
                super.onStart();
                UiUtils.showLoadingDialog(BindPhoneActivity.this);
            }
        });
    }

    /**
     * Runs for 60 s with 1 s ticks, and the send view stays disabled the whole time. A tick text
     * is whole seconds by integer division, so 45500 ms shows "45秒". When it finishes, the view is
     * re-enabled with the resend text.
     */
    private void startCountdown() {
        sendSmsView.setEnabled(false);
        sendSmsView.setTextColor(getResources().getColor(R.color.tc4));
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onFinish() {
                sendSmsView.setEnabled(true);
                sendSmsView.setText("点击重发验证码");
                sendSmsView.setTextColor(getResources().getColor(R.color.tc8));
            }

            @Override
            public void onTick(long millisUntilFinished) {
                sendSmsView.setText(millisUntilFinished / 1000 + "秒");
            }
        }.start();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBar.setTitle("绑定手机号");
        // bind_id is later copied onto the user in submitBind.
        bindId = getIntent().getStringExtra("bind_id");
        type = getIntent().getStringExtra("type");

        // Starts disabled because both fields are empty until the watchers run.
        nextButton.setEnabled(false);

        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mobileValid = ValidateUtil.isMobile(mobileEdit.getText().toString());
                // The code is valid only at exactly six characters: "12345" gives false and
                // "123456" gives true.
                codeValid = !verifyCodeEdit.getText().toString().isEmpty() && verifyCodeEdit.getText().toString().length() == 6;
                nextButton.setEnabled(mobileValid && codeValid);
            }
        });

        // Same logic as the mobile watcher, so editing either field re-evaluates both.
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mobileValid = ValidateUtil.isMobile(mobileEdit.getText().toString());
                codeValid = !verifyCodeEdit.getText().toString().isEmpty() && verifyCodeEdit.getText().toString().length() == 6;
                nextButton.setEnabled(mobileValid && codeValid);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The click_bind_mobile event is logged through LibraryGate before the bind is
                // submitted.
                LibraryGate.logEvent(this, "click_bind_mobile");
                submitBind();
                break;

            case R.id.tv_sendSms:
                sendVerifyCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEvent(AccountChangeEvent event) {
        super.onEvent(event);
        // Events without a login leave the screen open.
        if (event.isLogin) {
            finish();
        }
    }

    @Override
    protected void initViews() {
        this.setContentView(R.layout.activity_bind_phone);
        nextButton = (Button) findViewById(R.id.btn_next);
        sendSmsView = (TextView) findViewById(R.id.tv_sendSms);
        mobileEdit = (ClearEditText) findViewById(R.id.edit_mobile);
        verifyCodeEdit = (ClearEditText) findViewById(R.id.edit_verifycode);
        tipView = (TextView) findViewById(R.id.tv_tip);
        // Both clickable views route to this activity's onClick, which switches on the view id.
        nextButton.setOnClickListener(this);
        sendSmsView.setOnClickListener(this);
    }

}
