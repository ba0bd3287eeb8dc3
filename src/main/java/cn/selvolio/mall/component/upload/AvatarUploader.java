/*
 * Three stages run in order: a token request through AccountManager, a multipart POST of the file
 * to Qiniu on an OkHttp thread, then AccountManager.updateAvatar with the new URL. Each stage
 * hands on to the next only on success. Once the token request succeeds, its onFinish is held
 * back. The caller's final onFinish then comes either from fail() or from updateAvatar, which is
 * given the same callback. The Activity is used only to bring the OkHttp outcomes back to the UI
 * thread.
 */
package cn.selvolio.mall.component.upload;

import android.app.Activity;

import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.entity.QiniuToken;
import cn.selvolio.mall.entity.User;

import com.lantavan.common.exception.ApiException;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.HttpUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads an avatar to Qiniu with an upload token from the account API, then saves the new avatar
 * URL on the user. The callback gets onStart when this starts, the updated user or the error of
 * the step that failed, then onFinish.
 */
public class AvatarUploader {

    /**
     * Qiniu's form upload endpoint; the form sends token, key and file.
     */
    private static final String UPLOAD_URL = "https://upload.qiniup.com/";

    /**
     * Kept for the uploader's lifetime; its runOnUiThread carries both outcomes of the upload to
     * the main thread.
     */
    private Activity activity;

    public AvatarUploader(Activity activity) {
        this.activity = activity;
    }

    public void uploadAvatar(final String localPath, final ChainedCallback<User> callback) {
        AccountManager.getInstance().getUploadToken(new ChainedCallback<QiniuToken>() {
            @Override
            public void onStart() {
                super.onStart();
                // Runs when the token request starts, so the caller sees onStart before any
                // network work is done.
                callback.onStart();
            }

            @Override
            public void onSuccess(QiniuToken token) {
                super.onSuccess(token);
                upload(localPath, token, callback);
            }

            @Override
            public void onError(Exception error) {
                super.onError(error);
                callback.onError(error);
            }

            /**
             * After a success the upload goes on, so only a failed request ends here.
             */
            @Override
            public void onFinish() {
                super.onFinish();
                if (!loaded) {
                    callback.onFinish();
                }
            }

            @Override
            public boolean shouldShowToast() {
                return false;
            }
        });
    }

    private void upload(String localPath, final QiniuToken token, final ChainedCallback<User> callback) {
        // Example: uid 42 at 1000 ms gives avatar/42_1000.jpg; the timestamp keeps one user's
        // uploads from sharing a key. getUser() must not be null here.
        final String key = "avatar/" + AccountManager.getInstance().getUser().uid + "_" + System.currentTimeMillis() + ".jpg";

        File file = new File(localPath);
        // The file part is always labelled image/jpeg, whatever the local file holds.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", token.token)
                .addFormDataPart("key", key)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();

        HttpUtil.client().newCall(new Request.Builder().url(UPLOAD_URL).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int status = response.code();
                // Only the status code is needed, so the response is closed at once to release the
                // connection.
                response.close();

                // Example: 200 or 204 pass, while 401 or 500 fail with that code in the
                // ApiException.
                if (status < 200 || status >= 300) {
                    fail(callback, new ApiException(status, "头像上传失败"));
                    return;
                }

                // updateAvatar is called on the UI thread with the token's domain, a slash and the
                // key as the avatar URL.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccountManager.getInstance().updateAvatar(token.domain + "/" + key, callback);
                    }
                });
            }
        });
    }

    private void fail(final ChainedCallback<User> callback, final Exception error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onFinish follows onError in the same runnable, so the caller sees them in that
                // order on the UI thread.
                callback.onError(error);
                callback.onFinish();
            }
        });
    }
}
