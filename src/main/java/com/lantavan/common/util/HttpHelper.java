/*
 * Downloads a url to a file with OkHttp on a background thread, and can resume from the existing
 * file's length with a Range header. onStart runs on the calling thread before the call is queued;
 * progress updates and the final outcome are posted to the main thread through one Handler. save
 * appends only when the server answers 206, so a server that ignores Range and answers 200 has the
 * file rewritten from the start. The returned RequestHandle cancels the call, and complete then
 * reports onCancel in place of an error.
 */
package com.lantavan.common.util;

import android.os.Handler;
import android.os.Looper;

import com.lantavan.common.http.ApiException;
import com.lantavan.common.http.HttpRequest;
import com.lantavan.common.http.RequestHandle;
import com.lantavan.common.presenter.ResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载, 支持断点续传和进度回调
 */
public class HttpHelper {

    /**
     * The minimum number of milliseconds between progress posts, which allows at most about ten
     * updates a second plus the final one.
     */
    private static final long PROGRESS_INTERVAL = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 回调顺序: onStart (调用线程) → onProgress… → onSuccess(file) / onError / onCancel → onFinish。
     * 续传时服务器返回 416 以 ApiException(416) 报告
     */
    public RequestHandle download(HttpRequest request, final ResponseCallback<File> callback) {
        final File file = new File(request.getSavePath());
        // Example: resuming onto an existing 1000-byte file sends "Range: bytes=1000-"; with
        // resuming off or no file, existing is 0 and no header is sent.
        final long existing = request.isResumable() && file.exists() ? file.length() : 0;

        Request.Builder builder = new Request.Builder().url(request.getUrl());
        if (existing > 0) {
            builder.header("Range", "bytes=" + existing + "-");
        }

        callback.onStart();
        Call call = HttpUtil.client().newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                complete(call, callback, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Exception error = null;
                try {
                    if (response.isSuccessful()) {
                        // The offset is used only for a 206 partial response; any other 2xx holds
                        // the whole file, so offset 0 overwrites it.
                        save(response.body(), file, response.code() == 206 ? existing : 0, callback);
                    } else {
                        // Any status outside 2xx, including 416 for a range past the end of the
                        // file, becomes an ApiException carrying that status.
                        error = new ApiException(response.code(), response.message());
                    }
                } catch (IOException e) {
                    error = e;
                } finally {
                    // Closing the response releases the connection whether save succeeded or
                    // threw.
                    response.close();
                }
                complete(call, callback, error, file);
            }
        });
        return new RequestHandle(call);
    }

    /**
     * offset 大于 0 时追加到文件末尾, 否则覆盖
     */
    private void save(ResponseBody body, File file, long offset,
                      final ResponseCallback<File> callback) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // contentLength() is the number of bytes still to come, or -1 when unknown. Example:
        // offset 1000 and 4000 body bytes give a total of 5000.
        final long total = offset + body.contentLength();
        long current = offset;
        // Starting at 0 means the first chunk is always posted, since the current time is far past
        // 100 ms after 0.
        long lastPost = 0;
        byte[] buffer = new byte[8192];
        InputStream in = body.byteStream();
        // Opening in append mode when offset is above 0 keeps the bytes already on disk.
        OutputStream out = new FileOutputStream(file, offset > 0);
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                current += read;
                long now = System.currentTimeMillis();
                if (now - lastPost >= PROGRESS_INTERVAL) {
                    lastPost = now;
                    postProgress(callback, total, current, false);
                }
            }
        } finally {
            out.close();
        }
        // One last post with done set to true is always sent after the loop ends normally, even if
        // a throttled post went out just before.
        postProgress(callback, total, current, true);
    }

    private void postProgress(final ResponseCallback<File> callback,
                              final long total, final long current, final boolean done) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(total, current, done);
            }
        });
    }

    private void complete(final Call call, final ResponseCallback<File> callback,
                          final Exception error, final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked first, so a cancelled call reports onCancel even when
                // cancelling also produced an error.
                if (call.isCanceled()) {
                    callback.onCancel();
                } else if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(file);
                }
                // onFinish runs after whichever outcome was reported, on the main thread.
                callback.onFinish();
            }
        });
    }
}
