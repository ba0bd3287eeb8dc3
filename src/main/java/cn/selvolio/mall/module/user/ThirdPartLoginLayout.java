/*
 * A compound view that inflates two login icons and, when one is tapped, asks AccountManager to
 * authorize the matching platform, passing Wechat.NAME or QQ.NAME. Every constructor calls
 * initViews, so the icons get their listeners and the shared AccountManager instance is cached
 * however the view is created. onClick logs an analytics event and starts authorization. In the
 * callback, a returned User with a non-empty bind_id opens BindPhoneActivity with that id and a
 * type of "wx" or "qq". An ApiException is shown as a toast with its message.
 */
package cn.selvolio.mall.module.user;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.entity.User;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.lantavan.common.exception.ApiException;
import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.LogUtil;
import com.lantavan.common.util.LibraryGate;
import com.lantavan.common.util.UiUtils;

/**
 * description: 第三方登录
 */
public class ThirdPartLoginLayout extends LinearLayout implements View.OnClickListener {
    private ImageView wechatLoginView;
    private ImageView qqLoginView;
    /**
     * The AccountManager instance, cached in initViews; onClick relies on it, and every
     * constructor sets it before any click can arrive.
     */
    private AccountManager loginManager;

    public ThirdPartLoginLayout(Context context) {
        super(context);
        initViews();
    }

    public ThirdPartLoginLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ThirdPartLoginLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThirdPartLoginLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflates with this view as the root, so the layout's children become children of this
        // LinearLayout; both ids looked up below must exist in that layout or the cast and
        // listener calls fail.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_thirdpart_login, this);
        wechatLoginView = (ImageView) findViewById(R.id.tv_wechat_login);
        qqLoginView = (ImageView) findViewById(R.id.tv_qq_login);
        wechatLoginView.setOnClickListener(this);
        qqLoginView.setOnClickListener(this);
        UiUtils.setTouchFeedback(wechatLoginView);
        UiUtils.setTouchFeedback(qqLoginView);
        loginManager = AccountManager.getInstance();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_wechat_login:
                LibraryGate.logEvent(getContext(), "click_wx_login");
                // The callback is built with getContext() cast to Activity, so this view must be
                // hosted directly in an Activity; any other Context throws ClassCastException when
                // the icon is tapped.
                loginManager.authorizePlatform(Wechat.NAME, new ActivityCallback<User>((Activity) getContext()) {
                    @Override
                    public void onSuccess(User entity) {
                        super.onSuccess(entity);
                        // Only a User carrying a non-empty bind_id leads to BindPhoneActivity; a
                        // null User or an empty bind_id does nothing further in this override.
                        if (entity != null && !TextUtils.isEmpty(entity.bind_id)) {
                            getContext().startActivity(new Intent(getContext(), BindPhoneActivity.class)
                                    .putExtra("bind_id", entity.bind_id)
                                    .putExtra("type", "wx"));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        // Only ApiException messages reach the user here; any other exception gets
                        // no toast from this override.
                        if (e instanceof ApiException) {
                            UiUtils.showToast(getContext(), e.getMessage());
                        }
                    }

                    @Override
                    public boolean shouldShowToast() {
                        // This returns false in both branches, so onError above decides what the
                        // user sees.
                        return false;
                    }
                });
                break;
            case R.id.tv_qq_login:
                LibraryGate.logEvent(getContext(), "click_qq_login");
                // Unlike the Wechat branch, this uses a plain ChainedCallback with no Activity
                // cast, and it logs bind_id before checking it.
                loginManager.authorizePlatform(QQ.NAME, new ChainedCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        super.onSuccess(user);
                        if (user != null) {
                            LogUtil.log("------>" + user.bind_id);
                            if (!TextUtils.isEmpty(user.bind_id)) {
                                getContext().startActivity(new Intent(getContext(), BindPhoneActivity.class)
                                        .putExtra("bind_id", user.bind_id)
                                        .putExtra("type", "qq"));
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        if (e instanceof ApiException) {
                            UiUtils.showToast(getContext(), e.getMessage());
                        }
                    }

                    @Override
                    public boolean shouldShowToast() {
                        return false;
                    }
                });
                break;
            default:
                break;
        }
    }

}
