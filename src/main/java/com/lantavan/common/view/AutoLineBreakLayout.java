/*
 * onMeasure and onLayout walk the children with the same wrap rule, so the measured size matches
 * where children are placed. GONE children are skipped in both, and take neither width nor
 * spacing.
 */
package com.lantavan.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lantavan.common.util.UiUtils;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit,
 * with a fixed gap between children and between lines.
 */
public class AutoLineBreakLayout extends ViewGroup {
    /**
     * One 8dp gap is used both horizontally and vertically.
     */
    private final int spacing;

    public AutoLineBreakLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = UiUtils.dpToPx(8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under UNSPECIFIED the width is unbounded, so all children stay on one line.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // Requiring lineWidth > 0 means the first child of a line is placed even if it is
            // wider than maxWidth. This stops an endless run of empty lines.
            if (lineWidth > 0 && lineWidth + childWidth > maxWidth) {
                height += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            usedWidth = Math.max(usedWidth, lineWidth);
            // Spacing is added after usedWidth is updated, so the trailing gap is not counted. For
            // example, with maxWidth 200 and three 80-wide children, the third wraps because 176 +
            // 80 > 200, and usedWidth is 168.
            lineWidth += spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        height += lineHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // This mirrors the onMeasure test. maxRight is relative to this view's own left edge,
            // like x.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + spacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }
}
