/*
 * Checks an SMS code sent to the current user's stored mobile, then hands the code to
 * SetPasswordActivity. sendCode requests a code and starts a 60 s countdown on the send view. The
 * submit button turns on only at exactly six characters, and verifyCode checks the code before
 * opening SetPasswordActivity for result 10002. A RESULT_OK from request 10001 or 10002 closes
 * this screen too. onInitData uses views assigned in initViews, so initViews must run first.
 */
package cn.selvolio.mall.module.user;

import android.app.Activity;
import android.content.Intent;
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
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.ValidateUtil;
import com.lantavan.common.view.ClearEditText;

public class CheckVerifyCodeActivity extends BaseActivity implements View.OnClickListener {
    private TextView tipView;
    private TextView sendSmsView;
    private CountDownTimer countDownTimer;
    private ClearEditText codeEdit;
    private Button submitButton;

    /**
     * Same 60 s countdown as on the bind screen; on finish it turns back to tc6, the color
     * onInitData gave the view at start.
     */
    private void startCountdown() {
        sendSmsView.setEnabled(false);
        sendSmsView.setTextColor(getResources().getColor(R.color.tc4));
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onFinish() {
                sendSmsView.setEnabled(true);
                sendSmsView.setText("点击重发验证码");
                sendSmsView.setTextColor(getResources().getColor(R.color.tc6));
            }

            @Override
            public void onTick(long millisUntilFinished) {
                sendSmsView.setText(millisUntilFinished / 1000 + "秒");
            }
        }.start();
    }


    /**
     * The code is sent with the user's stored mobile and an empty third argument. On success it
     * goes to SetPasswordActivity as the "code" extra under request 10002. The loading dialog is
     * dismissed only while the activity is not finishing.
     */
    private void verifyCode() {
        final String code = codeEdit.getText().toString();
        if (TextUtils.isEmpty(code)) {
            UiUtils.showToast(this, "验证码不能为空！");
            return;
        }
        AccountManager.getInstance().verifySmsCode(AccountManager.getInstance().getUser().mobile, code,"", new ChainedCallback() {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                Intent intent = new Intent(CheckVerifyCodeActivity.this, SetPasswordActivity.class);
                intent.putExtra("code", code);
                startActivityForResult(intent, 10002);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (!isFinishing()) {
                    UiUtils.dismissLoadingDialog(CheckVerifyCodeActivity.this);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                UiUtils.showLoadingDialog(CheckVerifyCodeActivity.this);
            }
        });
    }

    private void sendCode() {
        // The number comes from the stored user, not from user input; this screen has no mobile
        // field.
        final String mobile = AccountManager.getInstance().getUser().mobile;

        AccountManager.getInstance().sendSmsCode(mobile, AccountManager.STATE_TIMEOUT, new ChainedCallback<String>() {
            @Override
            public void onSuccess(String data) {
                super.onSuccess(data);
                // 倒计时
                startCountdown();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UiUtils.dismissLoadingDialog(CheckVerifyCodeActivity.this);
            }

            @Override
            public void onStart() {
                super.onStart();
                UiUtils.showLoadingDialog(CheckVerifyCodeActivity.this);
            }
        });
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // The prompt shows the stored number as masked by ValidateUtil.maskMobile.
        tipView.setText("请输入" + ValidateUtil.maskMobile(AccountManager.getInstance().getUser().mobile) + "手机短信验证码");
        // The send view starts enabled with its initial label and tc6 color, before any countdown.
        sendSmsView.setEnabled(true);
        sendSmsView.setText("发送验证码");
        sendSmsView.setTextColor(getResources().getColor(R.color.tc6));
        titleBar.setTitle("验证手机");
        submitButton.setEnabled(false);

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled for exactly six characters; both shorter and longer input disable it.
                submitButton.setEnabled(!codeEdit.getText().toString().isEmpty() && codeEdit.getText().toString().length() == 6);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts. Request codes 10001 and 10002 both close this screen, while a
        // cancel or any other code keeps it open for another try.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10001:
                case 10002:
                    finish();
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; the submit button and the send view are the only two registered
        // in initViews.
        switch (v.getId()) {
            case R.id.btn_submit:
                verifyCode();
                break;

            case R.id.tv_sendSms:
                sendCode();
                break;

            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        this.setContentView(R.layout.activity_checkverifycode);
        tipView = (TextView) findViewById(R.id.tv_tip);
        codeEdit = (ClearEditText) findViewById(R.id.edit_verifycode);
        sendSmsView = (TextView) findViewById(R.id.tv_sendSms);
        submitButton = (Button) findViewById(R.id.btn_submit);
        sendSmsView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }
}
