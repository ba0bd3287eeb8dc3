/*
 * Draws a group-buying progress bar: a rounded track with a labelled tick at each entry in steps,
 * a filled bar up to progress, and a drop-shaped thumb showing the count. onMeasure derives
 * thumbRect and barRect from the measured size, and onDraw then paints steps, bar and thumb in
 * that order so each layer covers the one before. Every drawing method maps a value v to x =
 * barRect.left + stepSpacing + v * (barRect.width() - 2 * stepSpacing) / maxProgress and reuses
 * one Paint. Only setProgress triggers a redraw, so steps and maxProgress should be set before it.
 */
package cn.selvolio.mall.module.group.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import cn.selvolio.mall.R;

import com.lantavan.common.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupProgressView extends View {

    /**
     * Shared by all drawing methods; color and text alignment carry over between calls, so each
     * method sets what it needs before drawing.
     */
    private Paint paint;

    private Path path;

    private int maxProgress;

    private int progress;

    /**
     * Thumb bounds in the thumb's own coordinates, a square at the origin; drawThumb translates
     * the canvas to place it.
     */
    private RectF thumbRect;

    /**
     * Created only in onMeasure, so drawing depends on a measure pass having run.
     */
    private RectF barRect;

    private RectF progressRect;

    private Matrix matrix;

    /**
     * The color lookup takes the first entry not below progress, so entries are expected in
     * ascending order.
     */
    private List<Integer> steps;

    private int stepSpacing;//进度条距离边沿的间距

    /**
     * Index 0 colors zero progress, index i + 1 colors progress within step i, so these four
     * colors cover three steps.
     */
    private int[] progressColors;

    private int backgroundColor;

    private int stepColor;

    public GroupProgressView(Context context) {
        super(context);
        initView();
    }

    public GroupProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GroupProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(UiUtils.spToPx(8.0F));

        matrix = new Matrix();
        path = new Path();
        thumbRect = new RectF();
        progressRect = new RectF();

        progress = 0;
        maxProgress = 100;
        steps = new ArrayList<>();
        stepSpacing = UiUtils.dpToPx(5);

        backgroundColor = getResources().getColor(R.color.dc1);
        stepColor = getResources().getColor(R.color.tc3);
        progressColors = new int[]{
                getResources().getColor(R.color.bc8),
                getResources().getColor(R.color.bc9),
                getResources().getColor(R.color.bc10),
                getResources().getColor(R.color.bc5)
        };
    }


    private void drawSteps(Canvas canvas) {
        // 画背景
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(barRect, 100, 100, paint);
        // 画阶段点
        paint.setColor(getResources().getColor(R.color.tc2));
        if (steps.isEmpty()) {
            return;
        }
        for (int i = 0; i < steps.size(); i++) {
            paint.setColor(stepColor);
            paint.setTextSize(UiUtils.spToPx(8.0F));
            int step = steps.get(i);
            // With barRect.left 20, width 300, stepSpacing 10 and maxProgress 100, step 50 lands
            // at 20 + 10 + 50 * 280 / 100 = 170; the float width keeps the division from
            // truncating.
            float stepX = barRect.left + stepSpacing + (step * (barRect.width() - 2 * stepSpacing) / maxProgress);
            canvas.drawRect(stepX, barRect.top, stepX + UiUtils.dpToPx(2), barRect.bottom, paint);
            String stepStr;

            // The last label is right-aligned and shifted right by stepSpacing, so its text ends
            // past its tick; earlier labels are centered on their ticks.
            if (i == steps.size() - 1) {
                paint.setTextAlign(Paint.Align.RIGHT);
                stepStr = step + "人成团";
                stepX += stepSpacing;
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                stepStr = step + "人成团";
            }
            canvas.drawText(stepStr, stepX, barRect.bottom + 3 * barRect.height(), paint);
        }
    }

    /**
     * 画进度条
     *
     * @param canvas
     */
    private void drawProgress(Canvas canvas) {
        // Picks the bar color: 0 uses progressColors[0], otherwise the first step with progress <=
        // step picks progressColors[i + 1]. With steps 3, 5, 10 and progress 4, step 5 matches at
        // i = 1 and color 2 is used.
        for (int i = 0; i < steps.size(); i++) {
            if (progress == 0) {
                paint.setColor(progressColors[0]);
                break;
            }
            if (progress <= steps.get(i)) {
                paint.setColor(progressColors[i + 1]);
                break;
            }
        }

        progressRect.left = barRect.left;
        // Same mapping as the ticks, so at progress equal to a step the bar ends on that tick.
        progressRect.right = barRect.left + stepSpacing + (progress * (barRect.width() - 2 * stepSpacing) / maxProgress);
        progressRect.top = barRect.top;
        progressRect.bottom = barRect.bottom;
        canvas.drawRoundRect(progressRect, 100, 100, paint);

        // An outer circle of 5/4 the bar height at the bar end, then an inner one of half the
        // height that is shaded with translucent gray below.
        canvas.drawCircle(progressRect.right, progressRect.top + progressRect.height() / 2,
                progressRect.height() * 5 / 4, paint);
        canvas.drawCircle(progressRect.right, progressRect.top + progressRect.height() / 2,
                progressRect.height() / 2, paint);

        paint.setColor(Color.argb(50, 128, 128, 128));
        canvas.drawCircle(progressRect.right, progressRect.top + progressRect.height() / 2,
                progressRect.height() / 2, paint);
    }


    /**
     * 画水滴
     *
     * @param canvas
     */
    private void drawThumb(Canvas canvas) {

        canvas.save();

        for (int i = 0; i < steps.size(); i++) {
            if (progress == 0) {
                paint.setColor(progressColors[0]);
                break;
            }
            if (progress <= steps.get(i)) {
                paint.setColor(progressColors[i + 1]);
                break;
            }
        }

        // Shifts the origin so the thumb, drawn from x 0 to thumbRect.width(), is centered on the
        // progress x.
        canvas.translate(barRect.left + stepSpacing + (progress * (barRect.width() - 2 * stepSpacing) / maxProgress)
                - thumbRect.width() / 2, 0);
        // Arc from 40 degrees sweeping 250 degrees counterclockwise; the line to a point 5/4 of
        // the width down forms the drop tip.
        path.addArc(thumbRect, 40, -250);
        path.lineTo(thumbRect.width() / 2, thumbRect.width() * 5 / 4);
        canvas.drawPath(path, paint);

        paint.setColor(Color.WHITE);

        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(progress + "人", thumbRect.left + thumbRect.width() / 2, thumbRect.top + 3 * thumbRect.height() / 5, paint);
        // Clears the path so the next frame does not add another arc to it.
        path.reset();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        drawSteps(canvas);
        drawProgress(canvas);
        drawThumb(canvas);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        // For a 90 px high view: thumb 30 x 30, track from y 54 to 62 (90 / 11 = 8 in integer
        // division), inset 15 px per side so the thumb fits at either end.
        thumbRect = new RectF(0, 0, viewHeight / 3, viewHeight / 3);

        barRect = new RectF(thumbRect.width() / 2, 3 * viewHeight / 5, viewWidth - thumbRect.width() / 2,
                3 * viewHeight / 5 + viewHeight / 11);


    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Keeps the caller's list reference and does not redraw.
     */
    public void setSteps(List<Integer> steps) {
        this.steps = steps;
    }

}
