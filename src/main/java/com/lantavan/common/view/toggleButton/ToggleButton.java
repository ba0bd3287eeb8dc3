/*
 * Draws an on/off switch entirely from one boolean in onDraw. A tap reaches performClick through
 * the framework's click handling, which flips the state, repaints and notifies the listener.
 * setToggleOn and setToggleOff change the state and repaint without notifying the listener.
 */
package com.lantavan.common.view.toggleButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lantavan.common.R;
import com.lantavan.common.util.UiUtils;

/**
 * On/off switch: a rounded track (accent colour when on, grey when off) with a white knob at the
 * right or left end. A click flips it and tells the listener.
 */
public class ToggleButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean on;
    private ToggleListener listener;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, View's touch handling would not call performClick on a tap.
        setClickable(true);
    }

    public void setToggleOn() {
        on = true;
        invalidate();
    }

    public void setToggleOff() {
        on = false;
        invalidate();
    }

    public void setOnToggleChanged(ToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        on = !on;
        invalidate();
        if (listener != null) {
            listener.onToggle(on);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 50x30dp; resolveSize keeps it unless the parent sets an exact size
        // or a smaller limit.
        setMeasuredDimension(resolveSize(UiUtils.dpToPx(50), widthMeasureSpec),
                resolveSize(UiUtils.dpToPx(30), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        // A corner radius of half the height makes the track ends semicircles. The knob is centred
        // one radius in from an end and is 2dp smaller, leaving a rim; at 30dp height this gives a
        // 15dp track radius and a 13dp knob.
        float radius = height / 2;
        track.set(0, 0, getWidth(), height);
        paint.setColor(getResources().getColor(on ? R.color.tc0 : R.color.tc4));
        canvas.drawRoundRect(track, radius, radius, paint);
        float knobRadius = radius - UiUtils.dpToPx(2);
        float knobX = on ? getWidth() - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(knobX, radius, knobRadius, paint);
    }

    public interface ToggleListener {
        void onToggle(boolean on);
    }
}
