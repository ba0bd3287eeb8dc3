/*
 * Measures like an ImageView, then sets the height to the measured width times ratio, truncated.
 * Example: a width of 300 with ratio 0.5 gives 150.
 */
package com.lantavan.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.lantavan.common.R;

/**
 * ImageView whose height is its width times a ratio: the layout attribute riv_ratio, 0.5 when
 * not given.
 */
public class RatioImageView extends AppCompatImageView {
    private final float ratio;

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        ratio = ta.getFloat(R.styleable.RatioImageView_riv_ratio, 0.5f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // This replaces the height from the parent's height spec, even when that spec is EXACTLY.
        setMeasuredDimension(width, (int) (width * ratio));
    }
}
