// Stand-in for the analytics SDK facade (obfuscated as com.c.a.b_2), a service that is not rebuilt:
// it keeps what it is told in memory.
package com.c.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    private static final List<String> events = new ArrayList<String>();
    private static String uid;
    private static boolean resumed;

    /** Signs the user off. */
    public static synchronized void a() {
        uid = null;
    }

    /** Signs the user in. */
    public static synchronized void a(String userId) {
        uid = userId;
    }

    /** The app pauses. */
    public static synchronized void a(Context context) {
        resumed = false;
    }

    /** Records a custom event. */
    public static synchronized void a(Context context, String event) {
        events.add(event);
    }

    /** The app resumes. */
    public static synchronized void b(Context context) {
        resumed = true;
    }

    /** Test only: the events recorded so far, oldest first. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    /** Test only: the signed-in user, or null. */
    public static synchronized String getUid() {
        return uid;
    }

    /** Test only: whether the app was last resumed rather than paused. */
    public static synchronized boolean isResumed() {
        return resumed;
    }
}
