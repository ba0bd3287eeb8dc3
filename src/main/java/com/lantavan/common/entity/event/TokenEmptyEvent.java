/*
 * Event carrying an untyped payload for handlers of a missing token.
 */
package com.lantavan.common.entity.event;

/**
 * token为空的事件
 */
public class TokenEmptyEvent {
    public Object data;

    public TokenEmptyEvent(Object data) {
        this.data = data;
    }
}
