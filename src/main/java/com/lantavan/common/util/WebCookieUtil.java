/*
 * Sets or removes WebView cookies through the process-wide CookieManager, flushing after each
 * change so it reaches persistent storage.
 */
package com.lantavan.common.util;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * WebView 的 cookie
 */
public class WebCookieUtil {

    public static void put(Context context, String url, String name, String value) {
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie carries only name=value, with no path, expiry or domain attributes.
        cookieManager.setCookie(url, name + "=" + value);
        cookieManager.flush();
    }

    public static void clearAll(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
