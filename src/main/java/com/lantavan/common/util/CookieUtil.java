/*
 * A thin entry point that passes a url's cookie on to WebCookieUtil.put unchanged.
 */
package com.lantavan.common.util;

import android.content.Context;

/**
 * 为网页写 cookie
 */
public class CookieUtil {

    public static void setCookie(Context context, String url, String name, String value) {
        WebCookieUtil.put(context, url, name, value);
    }
}
