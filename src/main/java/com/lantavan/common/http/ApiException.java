/*
 * A checked exception that carries the HTTP status code; HttpUtil and HttpHelper throw it when
 * OkHttp reports a response as unsuccessful.
 */
package com.lantavan.common.http;

/**
 * HTTP 状态码错误 (非 2xx)
 */
public class ApiException extends Exception {

    private int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
