/*
 * An immutable name and value pair for one query parameter; buildQuery skips any pair whose value
 * is null.
 */
package com.lantavan.common.http;

/**
 * 请求参数 (query)
 */
public class Param {

    private String name;
    private String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
