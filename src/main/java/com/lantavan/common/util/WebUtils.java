package com.lantavan.common.util;

import android.os.Looper;
import android.webkit.WebView;

public class WebUtils {

    /**
     * Runs the script in the page; from a background thread it is posted to the WebView's thread.
     */
    public static void evaluateJs(final WebView webView, final String script) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }
}
