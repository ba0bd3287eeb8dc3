/*
 * Maps the common JSON response envelope. isSuccess and isTokenExpired only test code, and
 * @JSONField(serialize = false) keeps fastjson from writing them out as fields when the object is
 * serialized.
 */
package com.lantavan.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 接口返回的统一格式: {"code":0,"msg":"","data":{},"time_diff":0}
 */
public class BaseResponse {

    /**
     * 服务器与本地的时间差, 未登录 (401) 时由服务器返回
     */
    public static long sTimeDiff;

    public int code;
    public String msg;
    public Object data;
    public long time_diff;

    @JSONField(serialize = false)
    public boolean isSuccess() {
        return code == 0;
    }

    @JSONField(serialize = false)
    public boolean isTokenExpired() {
        return code == 402;
    }

    @Override
    public String toString() {
        // time_diff is left out of this text form.
        return "BaseResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
