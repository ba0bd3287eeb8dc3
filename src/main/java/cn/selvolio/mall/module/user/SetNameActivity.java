/*
 * Lets the user edit a nickname, prefilled from the "nickname" intent extra. Names longer than 8
 * characters are rejected. Otherwise the name is saved through AccountManager.updateUserInfo, and
 * the screen closes on success.
 */
package cn.selvolio.mall.module.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.ClearEditText;

public class SetNameActivity extends BaseActivity implements View.OnClickListener {

    private ClearEditText nameInput;
    private String nickname;
    private Button confirmButton;

    private void saveNickname() {
        String newNickname = nameInput.getText().toString();
        // The length counts UTF-16 chars, so 8 characters pass and 9 are rejected.
        if (newNickname.length() > 8) {
            UiUtils.showToast(this, "昵称不能超过8个字~");
            return;
        }
        // The new nickname is set on the shared User object before updateUserInfo is called.
        User user = AccountManager.getInstance().getUser();
        user.nickname = newNickname;
        AccountManager.getInstance().updateUserInfo(user, new ChainedCallback<User>() {
            @Override
            public void onSuccess(User account) {
                super.onSuccess(account);
                SetNameActivity.this.finish();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The dialog is not dismissed once the activity is finishing.
                if (!SetNameActivity.this.isFinishing()) {
                    UiUtils.dismissLoadingDialog(SetNameActivity.this);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                UiUtils.showLoadingDialog(SetNameActivity.this);
            }
        });
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBar.setTitle("修改昵称");
        // The button starts disabled. The prefill below runs before the watcher is attached, so
        // the user must edit the name at least once before confirming.
        confirmButton.setEnabled(false);
        nickname = this.getIntent().getStringExtra("nickname");
        nameInput.setText(nickname);
        // Puts the cursor at the end of the prefilled text. The caller must supply the "nickname"
        // extra, because a null value throws at length().
        nameInput.setSelection(nickname.length());
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field disables confirm, so an empty nickname cannot be submitted by a
                // click.
                confirmButton.setEnabled(!nameInput.getText().toString().isEmpty());
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            saveNickname();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_nickname);
        nameInput = (ClearEditText) findViewById(R.id.et_nickname);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }
}
