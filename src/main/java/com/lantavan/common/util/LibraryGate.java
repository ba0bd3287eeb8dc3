/*
 * Forwards setup, event and release calls to b_2 only while the static enabled flag is true;
 * setting it false turns all three methods into no-ops.
 */
package com.lantavan.common.util;

import android.content.Context;

import com.c.a.b_2;

public class LibraryGate {
    public static boolean enabled = true;

    public static void setUp(Context context) {
        if (enabled) {
            b_2.b(context);
        }
    }

    public static void logEvent(Context context, String eventName) {
        if (enabled) {
            b_2.a(context, eventName);
        }
    }


    public static void release(Context context) {
        if (enabled) {
            b_2.a(context);
        }
    }
}
