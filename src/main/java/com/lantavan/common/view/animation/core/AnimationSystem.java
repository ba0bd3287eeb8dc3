package com.lantavan.common.view.animation.core;

/**
 * Entry point of the value animations.
 */
public class AnimationSystem {

    private AnimationSystem() {
    }

    public static AnimationFactory create() {
        return new AnimationFactory();
    }
}
