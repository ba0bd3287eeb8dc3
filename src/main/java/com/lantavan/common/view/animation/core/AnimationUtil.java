package com.lantavan.common.view.animation.core;

/**
 * Helpers for animation values.
 */
public class AnimationUtil {

    private AnimationUtil() {
    }

    /**
     * Maps value from fromLow..fromHigh onto toLow..toHigh, e.g. 1 from 0..1 onto 120..0 gives 0.
     */
    public static double mapRange(double value, int fromLow, int fromHigh, int toLow, int toHigh) {
        return toLow + (value - fromLow) / (fromHigh - fromLow) * (toHigh - toLow);
    }
}
