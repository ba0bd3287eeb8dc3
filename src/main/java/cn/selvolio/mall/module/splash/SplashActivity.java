/*
 * Runs the launch screen: it fetches the app config, retries on failure, then shows a cached ad
 * image or goes straight to MainActivity. onInitData calls loadConfig, whose success path calls
 * scheduleNext; after 300 ms that leads to showAd or goToMain, depending on isAdReady. A failed
 * fetch with network available retries every 3000 ms, and without network it shows a dialog whose
 * settings button comes back through onActivityResult (request 10) into loadConfig. The
 * advertisement field is written by isAdReady and read by showAd and its callbacks, so isAdReady
 * must run before showAd.
 */
package cn.selvolio.mall.module.splash;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AppConfigRepository;
import cn.selvolio.mall.entity.AppConfig;
import cn.selvolio.mall.module.BaseActivity;
import cn.selvolio.mall.module.main.MainActivity;

import com.lantavan.common.cache.AlbumRepository;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.DeviceUtils;
import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.util.FileUtil;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.LogUtil;
import com.lantavan.common.util.NetworkUtil;
import com.lantavan.common.util.Permission;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.UriUtils;

import java.io.File;

public class SplashActivity extends BaseActivity {
    /**
     * Assigned in onInitData; loadConfig dereferences it, so loadConfig must not run before
     * onInitData.
     */
    private AppConfigRepository configManager;

    /**
     * One handler carries every delayed step: the 300 ms hand-off, the 3000 ms retry and the ad
     * display timer. It is created with the activity, so it is bound to that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Kept so the network error dialog can be dismissed when the user returns from system
     * settings.
     */
    private Dialog dialog;

    /**
     * Snapshot of the cached ad taken by isAdReady; showAd's click, skip and timer logic read
     * link, can_skip and duration from it.
     */
    private AppConfig.Advertisement advertisement;

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    @Override
    protected boolean needsStatusBarSpace() {
        return false;
    }

    @Override
    protected boolean needsLogin() {
        return false;
    }

    @Override
    protected Permission[] getRequiredPermissions() {
        return new Permission[] {
                Permission.WRITE_EXTERNAL_STORAGE,
                Permission.ACCESS_COARSE_LOCATION
        };
    }

    @Override
    protected void initViews() {
        // The translucent navigation flag is added only when DeviceUtils allows it; fullscreen is
        // applied on every device.
        if (DeviceUtils.shouldTranslucentStatus()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        configManager = AppConfigRepository.getInstance();

        loadConfig();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10 is the request code that showNetworkErrorDialog uses for the settings screen. The
        // config load is retried whatever resultCode comes back.
        if (requestCode == 10) {
            if (dialog != null) {
                dialog.dismiss();
            }

            loadConfig();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * 禁用back键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning before super means the back key never reaches the default handling, so the
        // launch flow cannot be left part way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both branches wait 300 ms. The isFinishing check keeps a queued runnable from opening a
     * screen after the user has chosen exit in the error dialog. Calling isAdReady here also
     * refreshes the advertisement field that showAd relies on.
     */
    private void scheduleNext() {
        if (isAdReady()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        showAd();
                    }
                }
            }, 300);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        goToMain();
                    }
                }
            }, 300);
        }
    }

    /**
     * "Settings" opens the system settings for result 10, which onActivityResult turns into a
     * fresh loadConfig; "Exit" just finishes the activity.
     */
    private void showNetworkErrorDialog() {
        dialog = UiUtils.showConfirmDialog(this, "温馨提示",
                "网络连接异常，请检查网络配置", "设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 10);
                    }
                },
                "退出", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    /**
     * On success, control passes to scheduleNext. On error, a reachable network gets a toast and
     * another attempt 3000 ms later, repeating until a fetch succeeds or the activity finishes. No
     * network brings up the settings/exit dialog instead.
     */
    public void loadConfig() {
        configManager.fetchConfig(new ChainedCallback<AppConfig>() {
            @Override
            public void onSuccess(AppConfig config) {
                super.onSuccess(config);
                scheduleNext();
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);

                if (NetworkUtil.isNetworkAvailable(SplashActivity.this)) {
                    UiUtils.showToast(SplashActivity.this, "网络请求失败，正在重试...");

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                loadConfig();
                            }
                        }
                    }, 3000);
                } else {
                    showNetworkErrorDialog();
                }
            }
        });
    }

    /**
     * The cache is read again here, so an ad that disappeared after isAdReady still falls through
     * to goToMain.
     */
    public void showAd() {
        LogUtil.debug("showAd");

        if (AppConfigRepository.getInstance().getCachedAdvertisement() == null) {
            goToMain();
        } else {
            final ImageView adView = (ImageView) findViewById(R.id.adView);

            // A click handler is attached only when the ad has a link. Clicking starts
            // MainActivity first, then opens the link above it, then finishes the splash.
            if (!TextUtils.isEmpty(advertisement.link)) {
                adView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        UriUtils.openUri(SplashActivity.this, advertisement.link);
                        finish();
                    }
                });
            }

            // This is the same path whose file isAdReady checked for existence, built from the
            // cached ad's img_url.
            final String imagePath = AppConfigRepository.getAdImagePath(AppConfigRepository.getInstance().getCachedAdvertisement().img_url);
            new ImageLoader(this).load(imagePath,
                    new ChainedCallback<Drawable>() {
                        @Override
                        public void onSuccess(Drawable data) {
                            super.onSuccess(data);

                            adView.setVisibility(View.VISIBLE);
                            adView.setImageDrawable(data);

                            // The skip button appears only for skippable ads. On devices with a
                            // navigation bar, its top margin is pushed down by that bar's height
                            // before it is shown.
                            if (advertisement.can_skip) {
                                Button skipButton = (Button) findViewById(R.id.btnAd);

                                if (DeviceUtil.hasNavigationBar(SplashActivity.this)) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) skipButton.getLayoutParams();
                                    params.topMargin += DeviceUtil.getNavigationBarHeight();
                                }

                                skipButton.setVisibility(View.VISIBLE);
                                skipButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        goToMain();
                                    }
                                });
                            }

                            // The delay is in milliseconds. For example, duration 3000 leaves the
                            // ad up for 3 s, while 0 or any negative value falls back to 300 ms.
                            long duration = advertisement.duration > 0 ? advertisement.duration : 300;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        goToMain();
                                    }
                                }
                            }, duration);
                        }

                        @Override
                        public boolean shouldShowToast() {
                            return false;
                        }

                        @Override
                        public void onError(Exception error) {
                            super.onError(error);
                            goToMain();
                            FileUtil.deleteFile(imagePath);
                            new AlbumRepository(SplashActivity.this).removeCachedImage(imagePath);
                        }
                    });
        }
    }

    /**
     * The splash finishes after starting MainActivity so it does not stay in the back stack; the
     * fade replaces the default transition.
     */
    public void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Returns true only when all four conditions hold. The order matters: the null check guards
     * the display read, and the img_url check comes before a path is built from it. As a side
     * effect it stores the ad in the advertisement field.
     */
    public boolean isAdReady() {
        advertisement = AppConfigRepository.getInstance().getCachedAdvertisement();

        return (advertisement != null && advertisement.display)
                && !AppConfigRepository.getInstance().isDownloadingAd()
                && !TextUtils.isEmpty(advertisement.img_url)
                && new File(AppConfigRepository.getAdImagePath(advertisement.img_url)).exists();
    }
}
