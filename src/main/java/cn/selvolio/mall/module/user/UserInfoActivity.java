/*
 * A profile screen that shows the current user's avatar, nickname, gender and masked mobile
 * number, and lets the user change them. onResume repaints every field from AccountManager's
 * cached user, so edits made elsewhere appear when the screen returns to the front. A nickname
 * edit goes to SetNameActivity and comes back through onActivityResult with request code 1001. Any
 * other OK result is passed to PhotoPicker, and AvatarUploader uploads the first picked photo.
 * Gender is chosen in an option picker and saved by updateGender, which changes the cached User
 * and sends it through updateUserInfo while a loading dialog shows.
 */
package cn.selvolio.mall.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.component.upload.AvatarUploader;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.module.BaseActivity;
import cn.selvolio.mall.util.PickerFactory;
import cn.qqtheme.framework.picker.OptionPicker;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.presenter.PhotoLoader;
import com.lantavan.common.entity.PhotoModel;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.LibraryGate;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.ValidateUtil;
import com.lantavan.common.view.CircleImageView;
import com.lantavan.common.view.photopick.PhotoPicker;

import java.util.List;

/**
 * description:个人资料
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout llAvatar;
    private CircleImageView ivAvatar;
    private LinearLayout llName;
    private TextView tvNickname;
    private ImageView ivNickname;
    private LinearLayout llSex;
    private TextView tvSex;
    private LinearLayout llMobile;
    private TextView tvMobile;
    private LinearLayout llPwd;
    private ImageLoader imageLoader;

    private PhotoPicker photoPicker;

    private void updateGender(final String gender) {
        // Maps the label to the stored code: "男" becomes "1", and any other label, including "女",
        // becomes "2"; onResume maps the same codes back to labels.
        String genderNum = "男".equals(gender) ? "1" : "2";
        final User user = AccountManager.getInstance().getUser();
        // The cached User object is changed in place, so it already holds the new code before the
        // request completes.
        user.gender = genderNum;
        AccountManager.getInstance().updateUserInfo(user, new ChainedCallback<User>() {
            @Override
            public void onFinish() {
                super.onFinish();
                // The dialog is dismissed only while the activity is not finishing, since the
                // request can complete after the screen starts closing.
                if (!isFinishing()) {
                    UiUtils.dismissLoadingDialog(UserInfoActivity.this);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                UiUtils.showLoadingDialog(UserInfoActivity.this);
            }

            @Override
            public void onSuccess(User entity) {
                super.onSuccess(entity);
                // The label changes only on success; otherwise tvSex keeps its previous text.
                tvSex.setText(gender);
            }

        });
    }


    @Override
    protected void initViews() {
        setContentView(R.layout.activity_userinfo);
        llAvatar = (LinearLayout) findViewById(R.id.ll_avator);
        ivAvatar = (CircleImageView) findViewById(R.id.iv_avator);
        llName = (LinearLayout) findViewById(R.id.ll_name);
        tvNickname = (TextView) findViewById(R.id.tv_nickname);
        ivNickname = (ImageView) findViewById(R.id.iv_nickname);
        llSex = (LinearLayout) findViewById(R.id.ll_sex);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        llMobile = (LinearLayout) findViewById(R.id.ll_mobile);
        tvMobile = (TextView) findViewById(R.id.tv_mobile);
        llPwd = (LinearLayout) findViewById(R.id.ll_pwd);
        llName.setOnClickListener(this);
        llAvatar.setOnClickListener(this);
        llSex.setOnClickListener(this);
        llPwd.setOnClickListener(this);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBar.setTitle("个人资料");
        imageLoader = new ImageLoader(this);
        photoPicker = new PhotoPicker(this);
        // Configured for a single 500 by 500 picture; onActivityResult uploads only the first
        // photo in any case.
        photoPicker.setMaxCount(1);
        photoPicker.setSingleChoice(true);
        photoPicker.setOutputSize(500, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled pick or a cancelled name edit, are
        // ignored.
        if (resultCode == RESULT_OK) {
            // 1001 is the code onClick uses to start SetNameActivity; every other request code is
            // handed to the photo picker.
            if (requestCode == 1001) {
                tvNickname.setText(data.getStringExtra("nickname"));
            } else if (photoPicker != null) {
                photoPicker.handlePickResult(requestCode, resultCode, data, new PhotoLoader.PhotoListListener() {
                    @Override
                    public void onPhotosLoaded(List<PhotoModel> photos) {
                        if (photos != null && !photos.isEmpty()) {
                            AvatarUploader uploader = new AvatarUploader(UserInfoActivity.this);
                            // Uploads the thumbnail path of the first photo.
                            uploader.uploadAvatar(photos.get(0).getThumbPath(), new ChainedCallback<User>() {
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    UiUtils.dismissLoadingDialog(UserInfoActivity.this);
                                }

                                @Override
                                public void onStart() {
                                    super.onStart();
                                    UiUtils.showLoadingDialog(UserInfoActivity.this, "头像上传中");
                                }

                                @Override
                                public void onSuccess(User entity) {
                                    super.onSuccess(entity);
                                    UiUtils.showToast(UserInfoActivity.this, "上传成功");
                                    // The avatar view is refreshed from the User returned by the
                                    // upload, not from the local file.
                                    imageLoader.display(ivAvatar, entity.avatar, R.mipmap.ic_user_default);
                                }

                                @Override
                                public boolean shouldShowToast() {
                                    return !loaded;
                                }
                            });
                        }
                    }

                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_avator:
                LibraryGate.logEvent(v.getContext(), "click_picture");
                if (photoPicker != null) {
                    photoPicker.startPick();
                }
                break;
            case R.id.ll_name:
                LibraryGate.logEvent(v.getContext(), "click_name");
                Intent intent = new Intent(this, SetNameActivity.class);
                intent.putExtra("nickname", tvNickname.getText().toString());
                // Started for a result, so the edited nickname comes back in onActivityResult
                // under code 1001.
                startActivityForResult(intent, 1001);
                break;
            case R.id.ll_sex:
                LibraryGate.logEvent(v.getContext(), "click_sex");
                // The picker is preselected with the current label; the chosen label goes to
                // updateGender, which updates tvSex only after updateUserInfo reports success.
                PickerFactory.createPicker(this, new String[]{"男", "女"}, tvSex.getText().toString())
                        .setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
                    @Override
                    public void onOptionPicked(int index, String item) {
                        updateGender(item);
                    }
                });
                break;
            case R.id.ll_pwd:
                LibraryGate.logEvent(v.getContext(), "click_password");
                startActivity(new Intent(this, CheckVerifyCodeActivity.class));
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        User user = AccountManager.getInstance().getUser();
        if (user != null) {
            imageLoader.display(ivAvatar, user.avatar, R.mipmap.ic_user_default);
            tvNickname.setText(user.nickname);
            // Codes "1" and "2" map back to the labels written by updateGender; any other value,
            // including null, blanks the field.
            if ("1".equals(AccountManager.getInstance().getUser().gender)) {
                tvSex.setText("男");
            } else if ("2".equals(AccountManager.getInstance().getUser().gender)) {
                tvSex.setText("女");
            } else {
                tvSex.setText("");
            }
            // The mobile number is shown through ValidateUtil.maskMobile rather than in full.
            tvMobile.setText(ValidateUtil.maskMobile(user.mobile));
        }
    }
}
