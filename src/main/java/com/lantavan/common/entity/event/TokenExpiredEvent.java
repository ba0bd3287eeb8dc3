/*
 * Event wrapping the BaseResponse that came with a token expiry, so handlers can inspect it.
 */
package com.lantavan.common.entity.event;

import com.lantavan.common.entity.BaseResponse;

/**
 * token过期的事件
 */
public class TokenExpiredEvent {
    public BaseResponse response;

    public TokenExpiredEvent(BaseResponse response) {
        this.response = response;
    }
}
