/*
 * Wraps an OkHttp Call so a caller can cancel it; HttpHelper then reports onCancel.
 */
package com.lantavan.common.http;

import okhttp3.Call;

/**
 * 用于取消进行中的请求
 */
public class RequestHandle {

    private Call call;

    public RequestHandle(Call call) {
        this.call = call;
    }

    public void cancel() {
        call.cancel();
    }
}
