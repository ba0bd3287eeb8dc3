package cn.selvolio.mall.api;

import android.text.TextUtils;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.entity.AppConfig;
import cn.selvolio.mall.util.AppHelper;

import com.lantavan.common.http.HttpRequest;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.presenter.ResponseCallback;
import com.lantavan.common.util.HttpHelper;
import com.lantavan.common.util.HttpUtil;
import com.lantavan.common.util.PrefUtil;

import java.io.File;

/**
 * App configuration (launch advertisement, share, update info). The last config fetched is kept
 * in the preferences, and the advertisement image is downloaded once per image URL.
 */
public class AppConfigRepository {

    private static AppConfigRepository instance;
    private HttpUtil client;
    private AppConfig config;
    private boolean downloadingAd;

    private AppConfigRepository() {
        this.client = new HttpUtil();
    }

    public static AppConfigRepository getInstance() {
        if (instance == null) {
            instance = new AppConfigRepository();
        }

        return instance;
    }

    /**
     * Where the image of an advertisement is stored, one file per URL.
     */
    public static String getAdImagePath(String url) {
        return AppHelper.FILE_DIR + "/ad_" + url.hashCode() + ".png";
    }

    /**
     * The config is cached and the ad download started before the caller gets the config, so
     * getCachedAdvertisement and isDownloadingAd already answer for it.
     */
    public void fetchConfig(ChainedCallback<AppConfig> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/app/config");

        client.get(request, new ChainedCallback<AppConfig>(callback) {
            @Override
            public void onSuccess(AppConfig response) {
                config = response;
                PrefUtil.putObject(BaseApp.getContext(), "key_app_config", response);

                if (response.advertisement != null && !TextUtils.isEmpty(response.advertisement.img_url)) {
                    downloadAd(response.advertisement.img_url);
                }

                super.onSuccess(response);
            }

            // The caller's callback toasts for itself; a second toast from this link would
            // replace the one the caller shows after it (the splash's retry notice).
            @Override
            public boolean shouldShowToast() {
                return false;
            }
        });
    }

    /**
     * Null when no config was ever fetched.
     */
    public AppConfig getCachedConfig() {
        if (config == null) {
            config = PrefUtil.getObject(BaseApp.getContext(), "key_app_config", AppConfig.class);
        }

        return config;
    }

    public AppConfig.Advertisement getCachedAdvertisement() {
        AppConfig cached = getCachedConfig();
        return cached == null ? null : cached.advertisement;
    }

    /**
     * True while an advertisement image is being written, so its file must not be read yet.
     */
    public boolean isDownloadingAd() {
        return downloadingAd;
    }

    /**
     * Writes to a temporary file next to the target and renames it when complete, so the target
     * only ever holds a whole image.
     */
    private void downloadAd(String url) {
        final File target = new File(getAdImagePath(url));
        if (downloadingAd || target.exists()) {
            return;
        }

        final File temp = new File(target.getPath() + ".tmp");
        HttpRequest request = new HttpRequest(url);
        request.setSavePath(temp.getPath());
        downloadingAd = true;
        new HttpHelper().download(request, new ResponseCallback<File>() {
            @Override
            public void onSuccess(File file) {
                file.renameTo(target);
            }

            @Override
            public void onError(Exception error) {
                temp.delete();
            }

            @Override
            public void onFinish() {
                downloadingAd = false;
            }
        });
    }
}
