/*
 * Wraps one scrollable child between header and footer indicators kept off-screen, and turns
 * vertical drags at the child's edges into scrolling of this layout itself. onInterceptTouchEvent
 * lets the child have the gesture until detectPull sees a pull, then takes it over. onTouchEvent
 * scrolls by half the finger travel, and release() either pins the indicator in view and calls the
 * listener, or scrolls back. While a refresh or load runs, no new pull starts until the caller
 * calls onHeaderRefreshComplete or onFooterRefreshComplete.
 */
package com.lantavan.common.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantavan.common.R;
import com.lantavan.common.util.UiUtils;

/**
 * Holds one scrollable child. A header sits above it and a footer below it, both outside the
 * visible area; pulling down at the top reveals the header and pulling up at the bottom reveals
 * the footer. Releasing past the header or footer height starts the refresh or the load.
 */
public class PullToRefreshView extends LinearLayout {
    /**
     * Values for pullMode, which holds the kind of pull for the current gesture and is cleared on
     * each ACTION_DOWN and after each release.
     */
    private static final int NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private final LinearLayout headerView;
    private final LinearLayout footerView;
    private final TextView headerText;
    private final TextView footerText;
    private final ProgressBar headerProgress;
    private final ProgressBar footerProgress;
    /**
     * Serves as the height of both indicators and as the scroll distance a pull must reach before
     * release triggers.
     */
    private final int headerHeight;
    private final int touchSlop;
    /**
     * Set in onFinishInflate; while it is null, detectPull never starts a pull.
     */
    private View contentView;

    private boolean loadMoreEnable;
    /**
     * While either flag is set, detectPull refuses every pull; only the matching complete method
     * clears it.
     */
    private boolean headerRefreshing;
    private boolean footerRefreshing;
    private int pullMode = NONE;
    /**
     * Raw screen coordinates of the gesture origin; downY is moved to the point where a pull is
     * detected.
     */
    private float downX;
    private float downY;

    private OnHeaderRefreshListener headerRefreshListener;
    private OnFooterRefreshListener footerRefreshListener;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = UiUtils.dpToPx(56);

        headerProgress = new ProgressBar(context);
        headerText = new TextView(context);
        headerView = createIndicator(headerProgress, headerText);
        LayoutParams headerLp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        // A negative top margin equal to its own height puts the header just above the visible
        // top; scrolling to -headerHeight shows it fully.
        headerLp.topMargin = -headerHeight;
        addView(headerView, headerLp);

        footerProgress = new ProgressBar(context);
        footerText = new TextView(context);
        footerView = createIndicator(footerProgress, footerText);
        // Starts both indicators with the spinner hidden and the first prompt text.
        resetHeader();
        resetFooter();
    }

    private LinearLayout createIndicator(ProgressBar progress, TextView text) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER);
        // The spinner is a square half the indicator height, with a gap of half that before the
        // text; at 56dp this gives 28dp and 14dp.
        int size = headerHeight / 2;
        LayoutParams progressLp = new LayoutParams(size, size);
        progressLp.rightMargin = size / 2;
        layout.addView(progress, progressLp);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setTextColor(getResources().getColor(R.color.tc3));
        layout.addView(text);
        return layout;
    }

    /**
     * The child from the layout always fills this view's height, so the footer stays just below
     * the visible area.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Index 1 because the constructor already added the header at index 0, so this is the
        // first child from the XML.
        contentView = getChildAt(1);
        LayoutParams contentLp = (LayoutParams) contentView.getLayoutParams();
        contentLp.height = LayoutParams.MATCH_PARENT;
        contentLp.weight = 0;
        // The footer is added after the full-height child, so it lies below the bottom edge and
        // appears only when this view scrolls up.
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerRefreshListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerRefreshListener = listener;
    }

    /**
     * Pulling up loads more only while enabled; it starts disabled.
     */
    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
    }

    /**
     * Scrolling back to 0 hides the pinned header again.
     */
    public void onHeaderRefreshComplete() {
        headerRefreshing = false;
        resetHeader();
        scrollTo(0, 0);
    }

    public void onFooterRefreshComplete() {
        footerRefreshing = false;
        resetFooter();
        scrollTo(0, 0);
    }

    private void resetHeader() {
        headerProgress.setVisibility(GONE);
        headerText.setText("下拉刷新");
    }

    private void resetFooter() {
        footerProgress.setVisibility(GONE);
        footerText.setText("上拉加载更多");
    }

    /**
     * Decides from a move whether a pull starts: down while the child is at its top, or up while
     * it is at its bottom and loading more is enabled.
     */
    private int detectPull(float dx, float dy) {
        // Moves that stay within the touch slop or lean more sideways than vertical are left
        // alone. For example, with a 16px slop, dy=10 gives NONE, and dy=30 with dx=40 also gives
        // NONE.
        if (headerRefreshing || footerRefreshing || contentView == null
                || contentView.getVisibility() != VISIBLE || Math.abs(dy) < touchSlop
                || Math.abs(dy) < Math.abs(dx)) {
            return NONE;
        }
        // canScrollVertically(-1) is false when the child is at its top, so a downward pull cannot
        // steal the child's own scrolling.
        if (dy > 0 && headerRefreshListener != null && !contentView.canScrollVertically(-1)) {
            return PULL_DOWN;
        }
        if (dy < 0 && loadMoreEnable && footerRefreshListener != null
                && !contentView.canScrollVertically(1)) {
            return PULL_UP;
        }
        return NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for the down and for undecided moves leaves taps and the child's
                // scrolling working until a pull is detected.
                downX = ev.getRawX();
                downY = ev.getRawY();
                pullMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                pullMode = detectPull(ev.getRawX() - downX, ev.getRawY() - downY);
                if (pullMode != NONE) {
                    // Measuring from the detection point makes the scroll start at zero instead of
                    // jumping by the slop distance.
                    downY = ev.getRawY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // This is reached when no child took the down. Returning true keeps the rest of the
            // gesture coming here.
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                pullMode = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                // If the gesture came here without interception, detection happens on the first
                // move that qualifies.
                if (pullMode == NONE) {
                    pullMode = detectPull(ev.getRawX() - downX, ev.getRawY() - downY);
                    if (pullMode != NONE) {
                        downY = ev.getRawY();
                    }
                    return true;
                }
                // The layout moves half as far as the finger; with a 112px header, the threshold
                // is met after 224px of drag.
                int distance = (int) Math.abs((ev.getRawY() - downY) / 2);
                if (pullMode == PULL_DOWN) {
                    // If the finger goes back past its origin, pulled drops to 0, so a down pull
                    // never scrolls toward the footer.
                    int pulled = ev.getRawY() > downY ? distance : 0;
                    scrollTo(0, -pulled);
                    // The text switches at the same threshold that release() uses to decide.
                    headerText.setText(pulled >= headerHeight ? "松开立即刷新" : "下拉刷新");
                } else {
                    int pulled = ev.getRawY() < downY ? distance : 0;
                    scrollTo(0, pulled);
                    footerText.setText(pulled >= headerHeight ? "松开加载更多" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is handled like a lift, so an interrupted pull still triggers or
                // scrolls back.
                release();
                return true;
        }
        return true;
    }

    private void release() {
        int scrolled = getScrollY();
        if (pullMode == PULL_DOWN && -scrolled >= headerHeight) {
            headerRefreshing = true;
            // The layout snaps to exactly the header height, however far it was pulled. The
            // listener is non-null here because detectPull returns PULL_DOWN only when one is set.
            scrollTo(0, -headerHeight);
            headerProgress.setVisibility(VISIBLE);
            headerText.setText("正在刷新…");
            headerRefreshListener.onHeaderRefresh(this);
        } else if (pullMode == PULL_UP && scrolled >= headerHeight) {
            footerRefreshing = true;
            scrollTo(0, headerHeight);
            footerProgress.setVisibility(VISIBLE);
            footerText.setText("正在加载…");
            footerRefreshListener.onFooterRefresh(this);
        } else if (pullMode != NONE) {
            resetHeader();
            resetFooter();
            scrollTo(0, 0);
        }
        pullMode = NONE;
    }

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }
}
