/*
 * Settings screen for logging out, turning push notifications on or off, showing and clearing the
 * image cache, and sharing an invite. The push switch is stored under "is_open_notify", and the
 * push alias is set or deleted to match it. The cache size is computed on a background task and
 * shown in megabytes. Logout and cache clearing each ask for confirmation first. After clearing,
 * the shown size is recomputed.
 */
package cn.selvolio.mall.module.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.AppConfigRepository;
import cn.selvolio.mall.component.push.PushAliasManager;
import cn.selvolio.mall.component.share.ShareDialog;
import cn.selvolio.mall.entity.AppConfig;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.FileUtil;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.PrefUtil;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.LibraryGate;
import com.lantavan.common.view.toggleButton.ToggleButton;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView logoutButton;
    private LinearLayout clearCacheLayout;
    private LinearLayout inviteLayout;
    private ToggleButton pushToggle;
    private TextView cacheSizeText;
    /**
     * Created in initViews. It supplies the cache directory measured by refreshCacheSize and the
     * clearCache call.
     */
    private ImageLoader cacheManager;

    private void bindViews() {
        pushToggle = findViewById(R.id.switch_push);
        clearCacheLayout = findViewById(R.id.ll_clear_cache);
        cacheSizeText = findViewById(R.id.tv_clear_cache);
        inviteLayout = findViewById(R.id.ll_invite);
        clearCacheLayout.setOnClickListener(this);
        logoutButton = findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
    }

    /**
     * The screen closes from onFinish rather than onSuccess.
     */
    private void logout() {
        AccountManager.getInstance().logout(new ActivityCallback<User>(this) {

            @Override
            public void onFinish() {
                super.onFinish();
                SettingActivity.this.finish();
            }
        });
    }

    private void refreshCacheSize() {
        new AsyncTask<Void, Void, Float>() {
            @Override
            protected Float doInBackground(Void... params) {
                // Divides by 1024 twice using float literals, so 5242880 bytes gives 5.0 and is
                // shown as "5.00M".
                return FileUtil.getFolderSize(cacheManager.getCacheDir()) / 1024.0F / 1024.0F;
            }

            @Override
            protected void onPostExecute(Float size) {
                // The task may finish after the user has left, so a finishing screen is not
                // updated.
                if (!isFinishing()) {
                    cacheSizeText.setText(String.format("%.2fM", size));
                }
            }
        }.execute();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // Login state is checked once here. The logout button is hidden for a signed-out user.
        if (!AccountManager.getInstance().isLoggedIn()) {
            logoutButton.setVisibility(View.GONE);
        }

        // Push defaults to on when the preference has never been written.
        if (PrefUtil.getBoolean(this, "is_open_notify", true)) {
            pushToggle.setToggleOn();
        } else {
            pushToggle.setToggleOff();
        }

        pushToggle.setOnToggleChanged(new ToggleButton.ToggleListener() {

            @Override
            public void onToggle(boolean status) {
                LibraryGate.logEvent(SettingActivity.this, "click_push");
                if (status) {
                    // The preference is written before the alias call, so the stored switch state
                    // follows the user's choice.
                    PrefUtil.putBoolean(SettingActivity.this, "is_open_notify", true);//设置消息通知
                    PushAliasManager.setAlias();
                } else {
                    PrefUtil.putBoolean(SettingActivity.this, "is_open_notify", false);//设置消息通知
                    PushAliasManager.deleteAlias();
                }
            }
        });

        refreshCacheSize();
    }

    @Override
    protected boolean needsLogin() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only branches that set msg show a confirmation dialog, and clickListener runs when the
        // user confirms. The invite branch acts at once.
        String msg = null;
        View.OnClickListener clickListener = null;
        switch (v.getId()) {
            case R.id.btn_logout:
                LibraryGate.logEvent(this, "click_logout");
                msg = "是否确定要退出登录？";
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                };
                break;
            case R.id.ll_invite:
                // With no cached config, tapping invite does nothing.
                AppConfig conf = AppConfigRepository.getInstance().getCachedConfig();
                if (conf != null) {
                    new ShareDialog().show(this, conf.share, new ChainedCallback<>());
                }
                break;
            case R.id.ll_clear_cache:
                LibraryGate.logEvent(this, "click_cache");
                msg = "是否清除应用缓存？";
                clickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The displayed size is re-read once clearing has ended. On success, the
                        // returned string is shown as a toast.
                        cacheManager.clearCache(new ChainedCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                super.onSuccess(result);
                                UiUtils.showToast(SettingActivity.this, result);
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                                SettingActivity.this.refreshCacheSize();
                            }
                        });
                    }
                };
                break;
            default:
                break;
        }
        if (msg != null) {
            // Shown only for logout and cache clearing.
            UiUtils.showConfirmDialog(this, msg, clickListener);
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_setting);
        titleBar.setTitle("设置");
        // cacheManager must exist before onInitData calls refreshCacheSize.
        cacheManager = new ImageLoader(this);
        bindViews();
    }
}
