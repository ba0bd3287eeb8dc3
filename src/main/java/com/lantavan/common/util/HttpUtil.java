/*
 * Sends BaseRequest objects through one shared OkHttpClient that is built on first use, either
 * asynchronously with callbacks or synchronously through execute. get, post, put and delete set
 * the method on the request and then call send. send calls onStart, queues the call, and on a 2xx
 * passes the body string and the main-thread Handler to callback.handleResponse on OkHttp's
 * thread. Network failures, non-2xx statuses and exceptions thrown while reading or handling
 * become the error, and complete posts onError, if there is one, and then onFinish to the main
 * thread.
 */
package com.lantavan.common.util;

import android.os.Handler;
import android.os.Looper;

import com.lantavan.common.http.ApiException;
import com.lantavan.common.http.BaseRequest;
import com.lantavan.common.presenter.ResponseCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 异步 HTTP 请求。回调顺序: onStart (发送前, 调用线程) → 结果 → onResponse → onFinish (主线程)
 */
public class HttpUtil {

    /**
     * Created once by the first call to client(); synchronized keeps two threads from each
     * building one.
     */
    private static OkHttpClient client;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 全局共用的 OkHttpClient。设置了系统属性 http.base.override 时,
     * 每个请求的 scheme、host、port 换成该地址, path 和 query 不变
     */
    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            String base = System.getProperty("http.base.override");
                            if (base != null && !base.isEmpty()) {
                                // HttpUrl.get throws IllegalArgumentException for a malformed
                                // value, which fails that request. A value with no port gives its
                                // scheme's default port, such as 443 for https.
                                HttpUrl target = HttpUrl.get(base);
                                HttpUrl url = request.url().newBuilder()
                                        .scheme(target.scheme())
                                        .host(target.host())
                                        .port(target.port())
                                        .build();
                                request = request.newBuilder().url(url).build();
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return client;
    }

    public void get(BaseRequest request, ResponseCallback<?> callback) {
        // This changes the caller's request object, so that object keeps the method for any later
        // build().
        request.setMethod("GET");
        send(request, callback);
    }

    public void post(BaseRequest request, ResponseCallback<?> callback) {
        request.setMethod("POST");
        send(request, callback);
    }

    public void put(BaseRequest request, ResponseCallback<?> callback) {
        request.setMethod("PUT");
        send(request, callback);
    }

    public void delete(BaseRequest request, ResponseCallback<?> callback) {
        request.setMethod("DELETE");
        send(request, callback);
    }

    /**
     * 同步请求, 不可在主线程调用
     */
    public Response execute(BaseRequest request) throws IOException {
        // The caller must close the returned Response; the request goes through the same override
        // interceptor as the async calls.
        return client().newCall(request.build()).execute();
    }

    private void send(BaseRequest request, final ResponseCallback<?> callback) {
        callback.onStart();
        client().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                complete(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Exception error = null;
                try {
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory; handleResponse runs on
                        // OkHttp's thread and gets the main-thread handler for its own posting.
                        callback.handleResponse(response.body().string(), handler);
                    } else {
                        error = new ApiException(response.code(), response.message());
                    }
                } catch (IOException | RuntimeException e) {
                    error = e;
                } finally {
                    response.close();
                }
                complete(callback, error);
            }
        });
    }

    private void complete(final ResponseCallback<?> callback, final Exception error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // On success only onFinish is posted here; delivering the result is left to
                // handleResponse.
                if (error != null) {
                    callback.onError(error);
                }
                callback.onFinish();
            }
        });
    }
}
