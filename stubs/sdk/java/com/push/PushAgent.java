// Stand-in for the push SDK's alias API (com.push.PushAgent), a push service that is not rebuilt:
// it keeps the alias in memory.
package com.push;

import android.content.Context;

public class PushAgent {

    private static String alias;

    public static synchronized void setAlias(Context context, String newAlias) {
        alias = newAlias;
    }

    public static synchronized void deleteAlias(Context context) {
        alias = null;
    }

    public static synchronized String getAlias(Context context) {
        return alias;
    }
}
