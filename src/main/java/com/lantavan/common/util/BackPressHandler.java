package com.lantavan.common.util;

import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * "Press back again to exit".
 */
public class BackPressHandler {

    public interface BackPressCallback {
        void onFirstBackPress();

        void onSecondBackPress();
    }

    public static class ExitGuard {
        private final BackPressCallback callback;
        private final int interval;
        private long lastPressTime;

        public ExitGuard(BackPressCallback callback, int intervalMs) {
            this.callback = callback;
            this.interval = intervalMs;
        }

        /**
         * Handles only the back key going down: a press within the interval after the previous
         * one is the second press. Other keys return false.
         */
        public boolean handleKeyDown(int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            long now = SystemClock.uptimeMillis();
            if (lastPressTime != 0 && now - lastPressTime <= interval) {
                callback.onSecondBackPress();
            } else {
                callback.onFirstBackPress();
            }
            lastPressTime = now;
            return true;
        }
    }
}
