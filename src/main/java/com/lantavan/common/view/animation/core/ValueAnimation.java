package com.lantavan.common.view.animation.core;

import com.lantavan.common.view.anim.spring.SpringFactory;
import com.lantavan.common.view.anim.spring.SpringUpdateListener;
import com.lantavan.common.view.anim.spring.SpringValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that springs to the end value it is given, starting at 0, and tells its listeners on
 * every frame.
 */
public class ValueAnimation {
    private final List<SimpleAnimationListener> listeners = new ArrayList<>();
    private final SpringValue spring = SpringFactory.getInstance().newSpring();

    ValueAnimation() {
        spring.addListener(new SpringUpdateListener() {
            @Override
            public void onUpdate(SpringValue value) {
                for (SimpleAnimationListener listener : new ArrayList<>(listeners)) {
                    listener.onAnimationUpdate(ValueAnimation.this);
                }
            }
        });
    }

    public void addListener(SimpleAnimationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SimpleAnimationListener listener) {
        listeners.remove(listener);
    }

    public double getCurrentValue() {
        return spring.getValue();
    }

    public void setEndValue(double endValue) {
        spring.setTarget(endValue);
    }
}
