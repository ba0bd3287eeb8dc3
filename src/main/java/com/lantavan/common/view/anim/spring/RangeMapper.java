package com.lantavan.common.view.anim.spring;

/**
 * Linear mapping between ranges.
 */
public class RangeMapper {

    private RangeMapper() {
    }

    /**
     * Maps value from fromLow..fromHigh onto toLow..toHigh, e.g. 0.25 from 0..1 onto 80..0 gives 60.
     */
    public static double map(float value, int fromLow, int fromHigh, int toLow, int toHigh) {
        return toLow + (value - fromLow) / (double) (fromHigh - fromLow) * (toHigh - toLow);
    }
}
