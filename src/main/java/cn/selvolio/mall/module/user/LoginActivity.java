/*
 * Logs a user in with a mobile number plus either a password or an SMS code, and isPwdLogin
 * decides which input is shown and which AccountManager call the login button makes. The chosen
 * mode is saved under "key_last_pwd_login". It is read back in onInitData and written again on
 * every mode switch and after each successful login. Sending a code starts a one-minute countdown
 * that keeps the send button disabled, and onDestroy cancels that timer. The screen closes after a
 * successful login callback or when an AccountChangeEvent with isLogin arrives.
 */
package cn.selvolio.mall.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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
import com.lantavan.common.util.CryptoUtil;
import com.lantavan.common.util.ValidateUtil;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.ClearEditText;
import com.lantavan.common.view.TitleBar;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private ClearEditText mobileInput;
    private ClearEditText codeInput;
    private ClearEditText pwdInput;
    private View smsLayout;
    private Button loginButton;
    private TextView sendSmsButton;
    private TextView switchLoginButton;
    /**
     * Holds the timer started after a code is sent, so that onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * True means password mode. onClick uses it to pick the login call, and updateLoginMode uses
     * it to pick the visible input.
     */
    private boolean isPwdLogin;

    /**
     * Each failed check shows a toast and returns before any request is made. The mobile is
     * checked first, so an empty mobile with an empty password only reports the mobile.
     */
    private void loginWithPassword() {
        String mobile = mobileInput.getText().toString();
        String pwd = pwdInput.getText().toString();
        if (!ValidateUtil.isMobile(mobile)) {
            UiUtils.showToast(this, "手机号码不正确");
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            UiUtils.showToast(this, "密码不能为空");
            return;
        }

        // The mobile and the encrypted password are written onto the User returned by getUser, and
        // that User is what loginByPassword receives.
        User account = AccountManager.getInstance().getUser();
        try {
            // The plain password is encrypted with the literal key passed to encryptByPublicKey.
            // If that throws, the trace is printed, pwd keeps whatever value it held before, and
            // the request is still sent.
            account.pwd = CryptoUtil.encryptByPublicKey(pwd,
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtcEIBrZwPyYKarQgAUFrFMcsa/xVQungTZhjnsiQJuv+KSiH0oLB5IjscwGs96SBLfGPrVY9dmdUzwv0B8pQUAlh18KrH5SMHpLp8TR82mM6W2TCG7bOhSDrMGrCKhkcE233bGuxqLU5MxQFFjXTb7bZiu1thVaRVZjTWNQzJbkFz3wMYRQ3of5L7X3BS5a03sDKStP6oKkubKBw1+gpw4IfyVm97CkwOQs020670wtp2pno4h0ZpnPZdw4eZ8XPv9IitXamGwBDzjguXDdznQsYCsY5mKByPqKEF8efH3gUoXtBQ5YLxrq4VMpM+bQrI6owbBrmlEgTQ8oRq1Yt0QIDAQAB");
        } catch (Exception e) {
            e.printStackTrace();
        }
        account.mobile = mobile;
        AccountManager.getInstance().loginByPassword(account, new ChainedCallback() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // Recording password mode here makes the next visit open in the same mode.
                PrefUtil.putBoolean(LoginActivity.this, "key_last_pwd_login", true);
                LoginActivity.this.finish();
            }

            @Override
            public void onStart() {
                super.onStart();
                // The loading dialog is not shown if the activity is already finishing, so no
                // dialog is attached to a window that is going away.
                if (!LoginActivity.this.isFinishing()) {
                    UiUtils.showLoadingDialog(LoginActivity.this);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UiUtils.dismissLoadingDialog(LoginActivity.this);
            }
        });
    }

    /**
     * Follows the same checks as password login, but the code is only tested for being non-empty
     * and its length is not checked here.
     */
    private void loginWithCode() {
        String mobile = mobileInput.getText().toString();
        String code = codeInput.getText().toString();
        if (!ValidateUtil.isMobile(mobile)) {
            UiUtils.showToast(this, "手机号码不正确");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            UiUtils.showToast(this, "验证码不能为空！");
            return;
        }
        User account = AccountManager.getInstance().getUser();
        account.verify_code = code;
        account.mobile = mobile;
        AccountManager.getInstance().fastLogin(account, new ChainedCallback<User>() {
            @Override
            public void onSuccess(User account) {
                super.onSuccess(account);
                // A successful code login stores false, so the next visit opens in SMS mode.
                PrefUtil.putBoolean(LoginActivity.this, "key_last_pwd_login", false);
                LoginActivity.this.finish();
            }

            @Override
            public void onStart() {
                super.onStart();
                if (!LoginActivity.this.isFinishing()) {
                    UiUtils.showLoadingDialog(LoginActivity.this);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UiUtils.dismissLoadingDialog(LoginActivity.this);
            }
        });
    }

    /**
     * The casts must match the widget types in activity_login. Only these three views get this
     * listener, and onClick tells them apart by identity.
     */
    private void bindViews() {
        mobileInput = (ClearEditText) findViewById(R.id.edit_mobile);
        codeInput = (ClearEditText) findViewById(R.id.edit_verifycode);
        sendSmsButton = (TextView) findViewById(R.id.tv_sendSms);
        pwdInput = (ClearEditText) findViewById(R.id.edit_pwd);
        switchLoginButton = (TextView) findViewById(R.id.btn_change_login);
        loginButton = (Button) findViewById(R.id.btn_login);
        smsLayout = findViewById(R.id.layout_sms);

        loginButton.setOnClickListener(this);
        switchLoginButton.setOnClickListener(this);
        sendSmsButton.setOnClickListener(this);
    }

    /**
     * Only one of the password field and the SMS block is visible at a time. The switch button is
     * labelled with the mode it will switch to, not the current one.
     */
    private void updateLoginMode() {
        if (isPwdLogin) {
            pwdInput.setVisibility(View.VISIBLE);
            smsLayout.setVisibility(View.GONE);
            switchLoginButton.setText("验证码登录");
        } else {
            pwdInput.setVisibility(View.GONE);
            smsLayout.setVisibility(View.VISIBLE);
            switchLoginButton.setText("密码登录");
        }
    }

    /**
     * The countdown starts only from onSuccess, so a failed send leaves the button enabled for
     * another try.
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
                LoginActivity.this.startCountDown();
            }

            @Override
            public void onStart() {
                super.onStart();
                // Unlike the login calls, this shows the dialog without checking isFinishing.
                UiUtils.showLoadingDialog(LoginActivity.this);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UiUtils.dismissLoadingDialog(LoginActivity.this);
            }
        });
    }

    /**
     * The timer runs for 1*60*1000 = 60000 ms with a 1000 ms tick. The label uses whole seconds
     * from integer division, so 42500 ms left shows "42秒". The button is disabled while the timer
     * runs and re-enabled with the resend text in onFinish.
     */
    private void startCountDown() {
        sendSmsButton.setEnabled(false);
        sendSmsButton.setTextColor(getResources().getColor(R.color.tc4));
        countDownTimer = new CountDownTimer(1 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendSmsButton.setText(millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                sendSmsButton.setEnabled(true);
                sendSmsButton.setText("重发验证码");
                sendSmsButton.setTextColor(getResources().getColor(R.color.tc6));
            }
        }.start();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // Prefills the mobile saved under "user_mobile". It reads the fields bound in initViews,
        // so those views must already exist.
        mobileInput.setText(PrefUtil.getString(BaseApp.getContext(), "user_mobile"));
        // Defaults to false, so a first visit opens in SMS mode.
        isPwdLogin = PrefUtil.getBoolean(this, "key_last_pwd_login", false);
        updateLoginMode();
    }

    @Override
    protected boolean needsLogin() {
        return false;
    }

    @Override
    public void onClick(View v) {

        // The login button dispatches on the current mode.
        if (v == loginButton) {
            if (isPwdLogin) {
                loginWithPassword();
            } else {
                loginWithCode();
            }
        } else if (v == switchLoginButton) {
            // The new mode is saved right away, so it is remembered even if the user leaves
            // without logging in.
            isPwdLogin = !isPwdLogin;
            PrefUtil.putBoolean(this, "key_last_pwd_login", isPwdLogin);
            updateLoginMode();
        } else if (v == sendSmsButton) {
            sendSmsCode();
        }
    }

    @Override
    protected void onDestroy() {
        //销毁的时候干掉定时器
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Clearing the field after cancel stops later ticks from touching sendSmsButton once
            // the screen is destroyed.
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onEvent(AccountChangeEvent event) {
        super.onEvent(event);
        // Any login event closes this screen, including one caused by this screen's own login.
        if (event.isLogin) {
            finish();
        }
    }

    @Override
    protected void initViews() {
        // The layout must be inflated before bindViews, because findViewById searches it.
        setContentView(R.layout.activity_login);
        bindViews();

        titleBar.setTitle("登录");
        // The register action opens RegisterActivity on top of this screen. This screen stays open
        // and closes itself when a login event arrives.
        titleBar.addAction(new TitleBar.TitleAction("注册") {
            @Override
            public void performAction(View view) {
                LoginActivity.this.startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }
}
