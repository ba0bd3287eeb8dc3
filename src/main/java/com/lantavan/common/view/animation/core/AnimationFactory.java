package com.lantavan.common.view.animation.core;

/**
 * Creates value animations.
 */
public class AnimationFactory {

    AnimationFactory() {
    }

    public ValueAnimation createAnimation() {
        return new ValueAnimation();
    }
}
