/*
 * Checks the remote app config for a newer version and, when one is found, offers to download the
 * APK and install it. checkUpdate fetches AppConfig, compares the installed version with
 * update_info.version through isNewerVersion, and calls showUpdateDialog. Confirming that dialog
 * leads to startDownload, which shows a progress dialog, downloads resumably to the path from
 * getApkPath and installs on success. The single shared instance holds the downloading flag, which
 * blocks new checks while a download runs and is cleared when the progress dialog closes. For a
 * forced update the activity is finished when the download dialog closes or when the download
 * cannot start.
 */
package cn.selvolio.mall.component.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AppConfigRepository;
import cn.selvolio.mall.entity.AppConfig;
import cn.selvolio.mall.entity.AppConfig.UpdateInfo;
import cn.selvolio.mall.util.AppHelper;

import com.lantavan.common.http.ApiException;
import com.lantavan.common.http.HttpRequest;
import com.lantavan.common.http.RequestHandle;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.presenter.ResponseCallback;
import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.util.HttpHelper;
import com.lantavan.common.util.NetworkUtil;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.UriUtils;
import com.lantavan.common.view.numberprogressbar.NumberProgressBar;

import java.io.File;

/**
 * 应用程序版本更新管理
 */
public class UpdateManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static UpdateManager instance;

    /**
     * Set once a newer version is found; nothing in this class clears it.
     */
    private boolean hasNewVersion;
    /**
     * True from the download's onStart until the progress dialog is dismissed; checkUpdate refuses
     * to start while it is set.
     */
    private boolean downloading;
    /**
     * Handle of the running download; the cancel button cancels it and sets it back to null.
     */
    private RequestHandle downloadTask;


    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * When silent is true the loading dialog and no-new-version toasts are skipped, but a found
     * update still shows its dialog.
     */
    public void checkUpdate(final Activity activity, final boolean silent) {
        if (downloading) {
            UiUtils.showToast(activity, R.string.version_downloading);
            return;
        }
        if (!silent) {
            UiUtils.showLoadingDialog(activity);
        }
        AppConfigRepository.getInstance().fetchConfig(new ChainedCallback<AppConfig>() {
            @Override
            public void onSuccess(AppConfig data) {
                super.onSuccess(data);
                UpdateInfo updateInfo = data.update_info;
                // 如果有更新信息，则检查 update_info 里的版本
                if (updateInfo != null) {
                    // 获取本地版本
                    String oldVersion = DeviceUtil.getAppVersion(activity);
                    // 判断是否新版本
                    if (isNewerVersion(oldVersion, updateInfo.version)) {
                        hasNewVersion = true;
                        // 更新版本
                        showUpdateDialog(activity, updateInfo);
                    } else if (!silent) {
                        UiUtils.showToast(activity, R.string.no_new_version);
                    }
                } else if (!silent) {
                    UiUtils.showToast(activity, R.string.no_new_version);
                }
                // Dismissed last, after any update dialog or toast, and only when it was shown on
                // entry.
                if (!silent) {
                    UiUtils.dismissLoadingDialog(activity);
                }
            }


            @Override
            public void onError(Exception error) {
                super.onError(error);
                if (!silent) {
                    // A failed fetch is reported to the user the same way as no new version.
                    UiUtils.showToast(activity, R.string.no_new_version);
                    UiUtils.dismissLoadingDialog(activity);
                }
            }
        });
    }


    private void showUpdateDialog(final Activity activity, final UpdateInfo info) {
        // A forced update gets a single-button dialog that cannot be cancelled, leaving only the
        // download action.
        if (info.force) {
            UiUtils.showConfirmDialog(activity, "发现新版本", info.getUpdateLog(info.logs), "好的，去下载",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The download starts only with a network connection and a non-empty
                            // URL.
                            if (NetworkUtil.isConnected(activity)
                                    && !TextUtils.isEmpty(info.url)) {
                                startDownload(activity, info);
                            } else {
                                UiUtils.showToast(activity, R.string.notice_network_error);
                                // When a forced update cannot start downloading, the activity is
                                // closed.
                                if (info.force) {
                                    activity.finish();
                                }
                            }
                        }
                    }).setCancelable(false);
        } else {
            // An optional update gets the same confirm action plus a decline button whose handler
            // is empty.
            UiUtils.showConfirmDialog(activity, "发现新版本", info.getUpdateLog(info.logs), "好的，去下载", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtil.isConnected(activity)
                                    && !TextUtils.isEmpty(info.url)) {
                                startDownload(activity, info);
                            } else {
                                UiUtils.showToast(activity, R.string.notice_network_error);
                                // info.force is false on this branch, so a failure here only shows
                                // the toast.
                                if (info.force) {
                                    activity.finish();
                                }
                            }
                        }
                    },
                    "不，谢谢", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }
    }


    /**
     * 判断网络是否是新版本
     */
    private boolean isNewerVersion(String oldVersion, String newVersion) {
        // An empty version on either side means no update.
        if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion)) {
            return false;
        }
        // Versions are split on dots, and every compared segment must be an integer or parseInt
        // throws NumberFormatException.
        String[] olds = oldVersion.split("\\.");
        String[] news = newVersion.split("\\.");
        // Only the segments both versions have are compared in the loop.
        int length = olds.length < news.length ? olds.length : news.length;
        // 只要前面有一位大，那么后面无论是哪一位，都可以判断为最新版本
        for (int i = 0; i < length; i++) {
            // The first differing segment decides; e.g. 1.2.9 against 1.3.0 returns true at index
            // 1, and 1.9 against 1.10 returns true because segments compare as numbers, not text.
            if (Integer.parseInt(news[i]) != Integer.parseInt(olds[i])) {
                if (Integer.parseInt(news[i]) < Integer.parseInt(olds[i])) {
                    return false;
                } else if (Integer.parseInt(news[i]) > Integer.parseInt(olds[i])) {
                    return true;
                }
            }
        }
        // 新版本以旧版本开头且更长时，也认为是新版本
        if (newVersion.startsWith(oldVersion)
                && newVersion.length() > oldVersion.length()) {
            return true;
        }
        return false;
    }


    /**
     * 开始下载最新版 APK
     */
    private void startDownload(final Activity activity, final UpdateInfo info) {
        View progressLayout = View.inflate(activity, R.layout.dialog_progress, null);
        final Dialog dialog = UiUtils.showDialog(activity, progressLayout);
        dialog.setCanceledOnTouchOutside(false);
        // Only an optional update can be dismissed with back, and touching outside never closes
        // the dialog.
        dialog.setCancelable(!info.force);

        final NumberProgressBar progressBar = (NumberProgressBar) progressLayout.findViewById(R.id.number_progress_bar);
        Button cancelBtn = (Button) progressLayout.findViewById(R.id.btn_cancel_download);

        HttpRequest request = new HttpRequest(info.url);
        // The file name is built from the version and a hash of the URL, so a resumed download
        // continues the same file only for the same version and URL.
        request.setSavePath(getApkPath(info));
        request.setResumable(true);
        downloadTask = new HttpHelper()
                .download(request, new ResponseCallback<File>() {
                            @Override
                            public void onSuccess(File response) {
                                // Installs from the same path that was given to setSavePath.
                                UriUtils.installApk(activity, getApkPath(info));
                                dialog.dismiss();
                            }

                            @Override
                            public void onProgress(long total, long current, boolean isUploading) {
                                super.onProgress(total, current, isUploading);
                                // Integer percent of bytes received; e.g. 3,500,000 of 10,000,000
                                // gives 35.
                                long progress = current * 100 / total;
                                progressBar.setProgress((int) progress);
                            }

                            @Override
                            public void onError(Exception error) {
                                // HTTP 416 means the requested byte range cannot be served; here
                                // the saved file is treated as already complete and installed.
                                if (error instanceof ApiException
                                        && ((ApiException) error).getStatusCode() == 416) {
                                    // 416（请求范围无法满足）时直接安装已下载的文件
                                    UriUtils.installApk(activity, getApkPath(info));
                                } else {
                                    UiUtils.showToast(activity, "下载失败，请稍后再试！");
                                }
                                // Dismissing fires the dismiss listener, which clears downloading
                                // and may finish the activity.
                                dialog.dismiss();
                            }

                            @Override
                            public void onStart() {
                                super.onStart();
                                // The flag is set only once the request actually starts.
                                downloading = true;
                            }
                        }
                );

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check stops a second tap after a cancel from acting on a cleared
                // handle.
                if (downloadTask != null) {
                    dialog.dismiss();
                    downloadTask.cancel();
                    downloadTask = null;
                }
            }
        });

        // Success, error and cancel all dismiss this dialog, so this listener is where downloading
        // is reset and a forced update closes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                downloading = false;
                if (info.force) {
                    activity.finish();
                }
            }
        });
    }


    public String getApkPath(AppConfig.UpdateInfo updateInfo) {
        // The URL part is empty when url is null; e.g. version 2.1 and a URL hash of 12345 give
        // FILE_DIR/village2.1_12345.apk.
        String url = (updateInfo.url == null) ? "" : updateInfo.url.hashCode() + "";
        return AppHelper.FILE_DIR + "/village" + updateInfo.version + "_" + url + ".apk";
    }


}
