/*
 * Loads an animation resource once and registers itself as that animation's listener. It forwards
 * start, repeat and end callbacks to whichever listeners were set through the chainable setters.
 * Listeners are read when each callback fires, so they can be set before or after startOn, and
 * unset ones are skipped. Every startOn call reuses the same Animation object.
 */
package com.lantavan.common.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

public class AnimationHelper implements Animation.AnimationListener {
    private Animation animation;
    private AnimationStartListener startListener;
    private AnimationEndListener endListener;
    private AnimationRepeatListener repeatListener;

    public AnimationHelper(Context context, int animResId) {
        animation = AnimationUtils.loadAnimation(context, animResId);
        animation.setAnimationListener(this);
    }

    /**
     * Changes the shared Animation itself, so it affects every later startOn on this helper.
     */
    public AnimationHelper useLinearInterpolator() {
        animation.setInterpolator(new LinearInterpolator());
        return this;
    }

    public AnimationHelper setStartListener(AnimationStartListener startListener) {
        this.startListener = startListener;
        return this;
    }

    public AnimationHelper setEndListener(AnimationEndListener endListener) {
        this.endListener = endListener;
        return this;
    }

    public AnimationHelper setRepeatListener(AnimationRepeatListener repeatListener) {
        this.repeatListener = repeatListener;
        return this;
    }

    /**
     * Giving the same helper to a second view shares the one Animation instance and its state.
     */
    public void startOn(View view) {
        view.startAnimation(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (endListener != null) endListener.onEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (repeatListener != null) repeatListener.onRepeat(animation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (startListener != null) startListener.onStart(animation);
    }

    public interface AnimationStartListener {
        void onStart(Animation animation);
    }

    public interface AnimationEndListener {
        void onEnd(Animation animation);
    }

    public interface AnimationRepeatListener {
        void onRepeat(Animation animation);
    }
}
