/*
 * Sets a new password along with a verification code taken from the "code" intent extra. The
 * password is encrypted and sent through AccountManager.resetPassword. On success the screen
 * returns RESULT_OK and closes.
 */
package cn.selvolio.mall.module.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.CryptoUtil;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.ClearEditText;

public class SetPasswordActivity extends BaseActivity {
    private EditText pwdInput;
    /**
     * Taken from the "code" intent extra. It is null if the caller omits that extra, and it is
     * passed on unchanged either way.
     */
    private String code;
    private Button confirmButton;

    private void submitPassword() {
        String pwd = pwdInput.getText().toString();
        // This repeats the button's enable rule, so an empty password never reaches the encryption
        // step.
        if (TextUtils.isEmpty(pwd)) {
            UiUtils.showToast(this, "密码不能为空！");
            return;
        }
        User account = AccountManager.getInstance().getUser();
        account.verify_code = code;
        try {
            // The password is encrypted the same way as on the login screen. If encryption throws,
            // the trace is printed and pwd keeps its prior value.
            account.pwd = CryptoUtil.encryptByPublicKey(pwd,
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtcEIBrZwPyYKarQgAUFrFMcsa/xVQungTZhjnsiQJuv+KSiH0oLB5IjscwGs96SBLfGPrVY9dmdUzwv0B8pQUAlh18KrH5SMHpLp8TR82mM6W2TCG7bOhSDrMGrCKhkcE233bGuxqLU5MxQFFjXTb7bZiu1thVaRVZjTWNQzJbkFz3wMYRQ3of5L7X3BS5a03sDKStP6oKkubKBw1+gpw4IfyVm97CkwOQs020670wtp2pno4h0ZpnPZdw4eZ8XPv9IitXamGwBDzjguXDdznQsYCsY5mKByPqKEF8efH3gUoXtBQ5YLxrq4VMpM+bQrI6owbBrmlEgTQ8oRq1Yt0QIDAQAB");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only verify_code and pwd are set here. Any other field comes from whatever the User from
        // getUser already holds.
        AccountManager.getInstance().resetPassword(account, new ChainedCallback() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // The result is set only on success. A caller that sees no RESULT_OK gets
                // Android's default RESULT_CANCELED.
                SetPasswordActivity.this.setResult(Activity.RESULT_OK);
                SetPasswordActivity.this.finish();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (!SetPasswordActivity.this.isFinishing()) {
                    UiUtils.dismissLoadingDialog(SetPasswordActivity.this);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                UiUtils.showLoadingDialog(SetPasswordActivity.this);
            }
        });
    }


    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBar.setTitle("设置密码");
        code = getIntent().getStringExtra("code");
        // The click listener is attached here, while the enable-state watcher is attached in
        // initViews.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_setting_pwd);
        pwdInput = (ClearEditText) findViewById(R.id.et_pwd);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        // The button starts disabled and is enabled once the field holds any text.
        confirmButton.setEnabled(false);
        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                confirmButton.setEnabled(!TextUtils.isEmpty(pwdInput.getText().toString()));
            }
        });
    }
}
