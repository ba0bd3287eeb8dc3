/*
 * Adds ListView-style dividers to a RecyclerView laid out in a line. hasDivider decides for each
 * adapter position whether the item gets a divider. getItemOffsets then reserves dividerHeight
 * pixels after that item, and onDraw paints the drawable into that same gap. Both use the same
 * rule, so the reserved space and the painted dividers stay in step.
 */
package com.lantavan.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lantavan.common.R;

/**
 * Draws a divider after every item but the last, like ListView: below each item in a vertical
 * list, to its right in a horizontal one. The dividers after the header and before the footer of a
 * BaseRecyclerView can be switched off.
 */
public class ItemDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * VERTICAL puts the gap below each item; any other value is treated as horizontal and puts it
     * to the right.
     */
    private final int orientation;
    private Drawable drawable;
    private int dividerHeight;
    private boolean headerDividersEnabled = true;
    private boolean footerDividersEnabled = true;

    /**
     * @param orientation LinearLayoutManager.VERTICAL or HORIZONTAL
     * @param drawableRes the divider drawable; 0 gives a plain line of colour dc1
     * @param dividerHeight thickness in pixels
     */
    public ItemDividerDecoration(Context context, int orientation, int drawableRes, int dividerHeight) {
        this.orientation = orientation;
        this.dividerHeight = dividerHeight;
        // A resource id of 0 falls back to a ColorDrawable, so drawable is non-null after
        // construction; only setDrawable(null) makes onDraw skip painting.
        drawable = drawableRes != 0 ? context.getResources().getDrawable(drawableRes)
                : new ColorDrawable(context.getResources().getColor(R.color.dc1));
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void setHeaderDividersEnabled(boolean enabled) {
        headerDividersEnabled = enabled;
    }

    public void setFooterDividersEnabled(boolean enabled) {
        footerDividersEnabled = enabled;
    }

    /**
     * Children with NO_POSITION, a missing adapter and the last item get no divider. With a
     * HeaderFooterWrapperAdapter, position 0 follows the header switch and count − 2 follows the
     * footer switch. Example: 5 items with one header and one footer give position 4 none, 3 the
     * footer switch, 0 the header switch, and 1 and 2 a divider.
     */
    private boolean hasDivider(RecyclerView parent, int position) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (position == RecyclerView.NO_POSITION || adapter == null || position >= adapter.getItemCount() - 1) {
            return false;
        }
        if (adapter instanceof BaseRecyclerView.HeaderFooterWrapperAdapter) {
            BaseRecyclerView.HeaderFooterWrapperAdapter wrapper = (BaseRecyclerView.HeaderFooterWrapperAdapter) adapter;
            if (wrapper.getHeaderCount() > 0 && position == 0) {
                return headerDividersEnabled;
            }
            // count − 2 is the item just before the last one, so this divider is the one in front
            // of a single footer.
            if (wrapper.getFooterCount() > 0 && position == adapter.getItemCount() - 2) {
                return footerDividersEnabled;
            }
        }
        return true;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offset decides the space; onDraw fills exactly this band, so the two must agree on
        // which items get it.
        if (!hasDivider(parent, parent.getChildAdapterPosition(view))) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerHeight);
        } else {
            outRect.set(0, 0, dividerHeight, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Only painting is skipped here; getItemOffsets still sets the offsets.
        if (drawable == null || dividerHeight <= 0) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent, parent.getChildAdapterPosition(child))) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider starts below the bottom margin and follows translationY, so it moves
                // with items that are being animated. Example: bottom 200, margin 4, translation
                // 10.4 give top 214, and with height 2 the bounds end at 216.
                int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                drawable.setBounds(child.getLeft(), top, child.getRight(), top + dividerHeight);
            } else {
                // This is the horizontal case of the same layout: the divider starts right of the
                // item's right margin and follows translationX.
                int left = child.getRight() + lp.rightMargin + Math.round(child.getTranslationX());
                drawable.setBounds(left, child.getTop(), left + dividerHeight, child.getBottom());
            }
            drawable.draw(canvas);
        }
    }
}
