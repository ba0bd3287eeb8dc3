// Stand-in for the analytics SDK facade (obfuscated as com.c.a.b_2), a service that is not rebuilt:
// it records the custom events it is told in memory and takes the rest without doing anything.
package com.c.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    private static final List<String> events = new ArrayList<String>();

    /** Signs the user off. */
    public static void a() {
    }

    /** Signs the user in. */
    public static void a(String userId) {
    }

    /** The app pauses. */
    public static void a(Context context) {
    }

    /** Records a custom event. */
    public static synchronized void a(Context context, String event) {
        events.add(event);
    }

    /** The app resumes. */
    public static void b(Context context) {
    }

    /** Test only: the events recorded so far, oldest first. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }
}
