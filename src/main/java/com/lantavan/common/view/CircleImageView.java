package com.lantavan.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView whose picture is clipped to a circle (the largest one centred in the view), or to
 * the oval filling the view with setOval(true), with an optional border around it.
 */
public class CircleImageView extends AppCompatImageView {
    private final Path clipPath = new Path();
    private final RectF shape = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean oval;
    private int borderWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    /**
     * @param width border width in pixels; 0 draws no border
     */
    public void setBorderWidth(int width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (oval) {
            shape.set(0, 0, width, height);
        } else {
            float size = Math.min(width, height);
            shape.set((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
        }
        clipPath.reset();
        clipPath.addOval(shape, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            float inset = borderWidth / 2f;
            shape.inset(inset, inset);
            canvas.drawOval(shape, borderPaint);
        }
    }
}
