package com.lantavan.common.view.animation.core;

/**
 * Listener of a ValueAnimation; override what you need.
 */
public class SimpleAnimationListener {

    public void onAnimationUpdate(ValueAnimation animation) {
    }
}
