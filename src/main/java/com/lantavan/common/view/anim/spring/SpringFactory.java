package com.lantavan.common.view.anim.spring;

/**
 * Creates springs.
 */
public class SpringFactory {
    private static final SpringFactory INSTANCE = new SpringFactory();

    private SpringFactory() {
    }

    public static SpringFactory getInstance() {
        return INSTANCE;
    }

    public SpringValue newSpring() {
        return new SpringValue();
    }
}
