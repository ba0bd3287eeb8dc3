/*
 * Draws a 2dp line in two parts, a reached part in tc0 and an unreached part in dc1, with the
 * percentage text between them. onDraw works out the layout from the padding on every draw,
 * keeping room for the text and a 4dp gap on each side of it. onMeasure makes the height just fit
 * the text.
 */
package com.lantavan.common.view.numberprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lantavan.common.R;

/**
 * Horizontal progress bar with the percentage written at the end of the reached part.
 */
public class NumberProgressBar extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight;
    private final float textGap;
    private int progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        textGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        textPaint.setColor(getResources().getColor(R.color.tc0));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * @param progress percentage, kept within 0..100; safe to call from any thread
     */
    public void setProgress(int progress) {
        // Clamps the value: 150 becomes 100 and −5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the text height plus the vertical padding. resolveSize lets an exact or a
        // smaller parent limit take precedence.
        int height = (int) (textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // This is the width left for the two bar parts once the text and both gaps are taken out;
        // the reached part gets progress percent of it. Example: width 300, no padding, text 30
        // wide and gaps of 4 give 262, so at 50% the reached part ends at 131, the text starts at
        // 135 and the unreached part runs from 169 to 300.
        float barSpace = right - left - textWidth - textGap * 2;
        float reachedEnd = left + barSpace * progress / 100f;
        float centerY = getHeight() / 2f;

        barPaint.setColor(getResources().getColor(R.color.tc0));
        canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, barPaint);
        float textX = reachedEnd + textGap;
        // Subtracting half of descent plus ascent centres the text's glyph box on centerY.
        canvas.drawText(text, textX, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        barPaint.setColor(getResources().getColor(R.color.dc1));
        // At 100% this rectangle starts exactly at right, so it has no width.
        canvas.drawRect(textX + textWidth + textGap, centerY - barHeight / 2, right,
                centerY + barHeight / 2, barPaint);
    }
}
