package com.lantavan.common.view.anim.spring;

/**
 * Called on every frame while a spring moves.
 */
public interface SpringUpdateListener {
    void onUpdate(SpringValue spring);
}
