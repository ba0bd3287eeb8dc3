/*
 * Sets the url on a request and sends it through HttpUtil: request sends a POST, while update and
 * refresh both send a PUT. The caller's request object is changed, since HttpUtil also sets its
 * method.
 */
package com.lantavan.common.util;

import com.lantavan.common.http.BaseRequest;
import com.lantavan.common.presenter.ResponseCallback;

/**
 * 账号接口的请求: request 为 POST, update 和 refresh 为 PUT
 */
public class HttpClient {

    /**
     * Each HttpClient has its own HttpUtil, but they all share HttpUtil's static OkHttpClient.
     */
    private HttpUtil http = new HttpUtil();

    public void request(String url, BaseRequest request, ResponseCallback<?> callback) {
        request.setUrl(url);
        http.post(request, callback);
    }

    public void update(String url, BaseRequest request, ResponseCallback<?> callback) {
        request.setUrl(url);
        http.put(request, callback);
    }

    public void refresh(String url, BaseRequest request, ResponseCallback<?> callback) {
        request.setUrl(url);
        http.put(request, callback);
    }
}
