package com.lantavan.common.view.anim.spring;

import android.animation.ValueAnimator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that springs towards its target: it overshoots a little and settles, telling the
 * listeners on every frame. Starts at 0.
 */
public class SpringValue {
    private static final long DURATION = 500;

    private final List<SpringUpdateListener> listeners = new ArrayList<>();
    private ValueAnimator animator;
    private double value;

    SpringValue() {
    }

    public void addListener(SpringUpdateListener listener) {
        listeners.add(listener);
    }

    public double getValue() {
        return value;
    }

    /**
     * Moves from the current value to the target, taking over from a movement still running.
     */
    public void setTarget(double target) {
        if (animator != null) {
            animator.cancel();
        }
        final double start = value;
        final double distance = target - start;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new OvershootInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = start + distance * (Float) animation.getAnimatedValue();
                for (SpringUpdateListener listener : new ArrayList<>(listeners)) {
                    listener.onUpdate(SpringValue.this);
                }
            }
        });
        animator.start();
    }
}
