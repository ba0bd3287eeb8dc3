/*
 * Shows a row of text tabs for a ViewPager, with an underline that slides between them.
 * setViewPager builds one TextView for each adapter page and registers pageListener. During a
 * swipe, onPageScrolled stores the page and the fraction in currentPosition and currentOffset,
 * scrolls the strip and asks for a redraw. onDraw then places the underline from those two fields.
 * onPageSelected recolours the tabs, the selected one in tc0 and the others in tc2.
 */
package com.lantavan.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavan.common.R;
import com.lantavan.common.util.UiUtils;

/**
 * One text tab per page of a ViewPager, with a line under the selected tab that follows the
 * swipe. Tabs share the width when they fit and scroll otherwise. Each tab's tag is its position.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Holds the tabs as its only children, in page order, so a child index equals a page position;
     * scrollToTab, onDraw and updateTabColors all rely on this.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager pager;
    /**
     * These hold the page to the left of the swipe and a fraction from 0 to 1 toward the next
     * page, as onPageScrolled reports them.
     */
    private int currentPosition;
    private float currentOffset;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // Colours change only when a page is selected, not while the swipe is in progress.
            updateTabColors(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches tabsContainer to the strip's width when the tabs are narrower,
        // so their weights share the spare space. When the tabs are wider, the strip scrolls
        // instead.
        setFillViewport(true);
        // HorizontalScrollView would skip onDraw otherwise, and the underline is painted there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        indicatorHeight = UiUtils.dpToPx(2);
        indicatorPaint.setColor(getResources().getColor(R.color.tc0));
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the tabs from the adapter's page titles; call it after the pager has its adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so its swipes stop moving this strip.
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        pager = viewPager;
        pager.addOnPageChangeListener(pageListener);
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setTag(position);
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(UiUtils.dpToPx(12), 0, UiUtils.dpToPx(12), 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // WRAP_CONTENT with weight 1 gives each tab its text width plus an equal share of any
            // width left over.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Puts the underline under the pager's current page with no swipe offset.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        updateTabColors(currentPosition);
        invalidate();
    }

    private void updateTabColors(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(
                    getResources().getColor(i == selected ? R.color.tc0 : R.color.tc2));
        }
    }

    /**
     * Keeps the tab being swiped to in the middle of the strip.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Centres the tab, shifted by the swipe fraction of its width. Example: tab left 300,
        // width 100, offset 0.5 and strip width 400 give 300 + 50 − 150 = 200. Negative targets
        // become 0.
        int target = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, target), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Moves both edges toward the next tab in proportion to the offset. Example: this tab
        // spans 0..100, the next 100..250 and the offset is 0.4, so the underline runs from 40 to
        // 160.
        if (next != null && currentOffset > 0) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
