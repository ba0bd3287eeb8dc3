package cn.selvolio.mall.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that pages vertically: touch events reach the horizontal pager with x and y swapped,
 * and a page transformer turns the horizontal placement of the pages into a vertical one.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * The pager asks with swapped coordinates whether a child under the finger scrolls along the
     * drag; here that drag is vertical, so the children are asked about vertical scrolling.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
        int realX = (int) (y * (float) getWidth() / getHeight());
        int realY = (int) (x * (float) getHeight() / getWidth());
        return childCanScrollVertically(v, checkV, dy, realX, realY);
    }

    private boolean childCanScrollVertically(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrolledX = x + v.getScrollX();
            int scrolledY = y + v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE
                        && scrolledX >= child.getLeft() && scrolledX < child.getRight()
                        && scrolledY >= child.getTop() && scrolledY < child.getBottom()
                        && childCanScrollVertically(child, true, dy,
                        scrolledX - child.getLeft(), scrolledY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollVertically(-dy);
    }
}
