/*
 * A checked exception that carries the business code from the response body together with its
 * message.
 */
package com.lantavan.common.exception;

/**
 * 接口返回的业务错误, code 为响应体里的 code
 */
public class ApiException extends Exception {

    private int code;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
