package com.lantavan.common.entity.event;

/**
 * 别处登录的事件
 */
public class EmConnectionConflictEvent {
}
