/*
 * Extends RecyclerView so that XML attributes choose a linear, grid or staggered layout, a divider
 * decoration, item spacing, an item background and whether scrolling is allowed. Every adapter
 * passed to setAdapter is wrapped in HeaderFooterWrapperAdapter, which puts an optional header
 * before and an optional footer after the wrapped items and shifts positions by the header count.
 * The view keeps header, footer, listeners, selector and spacing in its own fields and copies them
 * into each new wrapper, so they may be set before or after setAdapter. For the grid style a span
 * lookup from the wrapper makes header and footer fill a whole row.
 */
package com.lantavan.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lantavan.common.R;

/**
 * Recyclerview设置分割线比较麻烦，并且不能设置ListSelector,这里为其定制增加。并且支持单一item viewtype设置header和footer
 */
public class BaseRecyclerView extends RecyclerView {
    /**
     * Drawable resource id the wrapper applies as each data item's background; 0 means none.
     */
    private int listSelector;
    private int divider;
    /**
     * Divider size in pixels; 1 when the XML attribute is absent, 0 when no attrs are given at
     * all.
     */
    private int dividerHeight;
    private int orientation = LinearLayoutManager.VERTICAL;
    /**
     * 0 selects LinearLayoutManager, 1 GridLayoutManager, 2 StaggeredGridLayoutManager; any other
     * value leaves no layout manager set.
     */
    private int recyclerStyle;
    /**
     * Span count for styles 1 and 2; defaults to 1 when read from XML.
     */
    private int numColumns;
    /**
     * Used by the wrapper as equal top and bottom margins of each data item; horizontalSpacing
     * likewise gives left and right margins.
     */
    private int verticalSpacing;
    private int horizontalSpacing;
    private boolean headerDividersEnabled;
    private boolean footerDividersEnabled;
    /**
     * Read by every layout manager built in initAttributes; when false their canScroll methods
     * report false in both directions.
     */
    private boolean scrollable = true;

    private ItemDividerDecoration itemDecoration;
    private View footerView;
    private View headerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * Null until setAdapter; the setters below push changes into it only when it exists.
     */
    private HeaderFooterWrapperAdapter wrapperAdapter;

    public BaseRecyclerView(Context context) {
        this(context, null);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * With attrs null every field keeps its default: recyclerStyle 0 gives the linear layout,
     * orientation LinearLayoutManager.VERTICAL, numColumns 0, listSelector 0 and scrollable true.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BaseRecyclerView);
            listSelector = ta.getResourceId(R.styleable.BaseRecyclerView_android_listSelector, 0);
            divider = ta.getResourceId(R.styleable.BaseRecyclerView_android_divider, 0);
            dividerHeight = ta.getDimensionPixelSize(R.styleable.BaseRecyclerView_android_dividerHeight, 1);
            recyclerStyle = ta.getInt(R.styleable.BaseRecyclerView_recyclerStyle, 0);
            numColumns = ta.getInt(R.styleable.BaseRecyclerView_android_numColumns, 1);
            orientation = ta.getInt(R.styleable.BaseRecyclerView_android_orientation, LinearLayoutManager.VERTICAL);
            verticalSpacing = ta.getDimensionPixelSize(R.styleable.BaseRecyclerView_android_verticalSpacing, 0);
            horizontalSpacing = ta.getDimensionPixelSize(R.styleable.BaseRecyclerView_android_horizontalSpacing, 0);
            headerDividersEnabled = ta.getBoolean(R.styleable.BaseRecyclerView_android_headerDividersEnabled, true);
            footerDividersEnabled = ta.getBoolean(R.styleable.BaseRecyclerView_android_footerDividersEnabled, true);
            scrollable = ta.getBoolean(R.styleable.BaseRecyclerView_scrollable, true);
            ta.recycle();
        }

        //设置布局类型
        RecyclerView.LayoutManager layoutManager = null;
        switch (recyclerStyle) {
            case 0:
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context) {
                    // scrollable为false时禁止滑动
                    @Override
                    public boolean canScrollHorizontally() {
                        // The field is read on each call rather than captured when the manager is
                        // built, and deferring to super keeps the orientation rule, so a vertical
                        // manager still refuses horizontal scrolling.
                        if (scrollable) {
                            return super.canScrollHorizontally();
                        }
                        return false;
                    }

                    @Override
                    public boolean canScrollVertically() {
                        if (scrollable) {
                            return super.canScrollVertically();
                        }
                        return false;
                    }
                };
                layoutManager = linearLayoutManager;
                // The raw attribute value goes straight to setOrientation, where
                // LinearLayoutManager.HORIZONTAL is 0 and VERTICAL is 1.
                linearLayoutManager.setOrientation(orientation);
                setLayoutManager(layoutManager);
                break;
            case 1:
                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, numColumns) {
                    // scrollable为false时禁止滑动
                    @Override
                    public boolean canScrollHorizontally() {
                        if (scrollable) {
                            return super.canScrollHorizontally();
                        }
                        return false;
                    }

                    @Override
                    public boolean canScrollVertically() {
                        if (scrollable) {
                            return super.canScrollVertically();
                        }
                        return false;
                    }
                };
                layoutManager = gridLayoutManager;
                gridLayoutManager.setOrientation(orientation);
                setLayoutManager(layoutManager);
                break;
            case 2:
                // Span count and orientation go into the constructor here; setNumColumns can
                // change the count later.
                layoutManager = new StaggeredGridLayoutManager(numColumns, orientation){
                    // scrollable为false时禁止滑动
                    @Override
                    public boolean canScrollHorizontally() {
                        if (scrollable) {
                            return super.canScrollHorizontally();
                        }
                        return false;
                    }

                    @Override
                    public boolean canScrollVertically() {
                        if (scrollable) {
                            return super.canScrollVertically();
                        }
                        return false;
                    }
                };
                setLayoutManager(layoutManager);
                break;
        }

        //增加分割线
        itemDecoration = (orientation == LinearLayoutManager.HORIZONTAL) ? new ItemDividerDecoration(context, LinearLayoutManager.HORIZONTAL,
                divider, dividerHeight) : new ItemDividerDecoration(context, LinearLayoutManager.VERTICAL,
                divider, dividerHeight);
        // The decoration is HORIZONTAL only when orientation equals it and VERTICAL otherwise.
        // Both flags default to true from XML but stay false when no attrs were given.
        itemDecoration.setFooterDividersEnabled(footerDividersEnabled);
        itemDecoration.setHeaderDividersEnabled(headerDividersEnabled);
        addItemDecoration(itemDecoration);

        //禁止item动画
        setItemAnimator(null);
    }

    /**
     * Stores both values so a decoration built later uses them. An existing decoration gets the
     * drawable resolved from dividerId plus the new height; otherwise one is built and added just
     * as in initAttributes.
     */
    public void setDivider(int height, int dividerId) {
        this.dividerHeight = height;
        this.divider = dividerId;
        if (itemDecoration != null) {
            itemDecoration.setDrawable(getContext().getResources().getDrawable(dividerId));
            itemDecoration.setDividerHeight(height);
        } else {
            itemDecoration = (orientation == LinearLayoutManager.HORIZONTAL) ? new ItemDividerDecoration(getContext(), LinearLayoutManager.HORIZONTAL,
                    divider, dividerHeight) : new ItemDividerDecoration(getContext(), LinearLayoutManager.VERTICAL,
                    divider, dividerHeight);
            itemDecoration.setFooterDividersEnabled(footerDividersEnabled);
            itemDecoration.setHeaderDividersEnabled(headerDividersEnabled);
            addItemDecoration(itemDecoration);
        }
    }

    /**
     * The view is also kept here, so a later setAdapter hands it to the new wrapper. A wrapper
     * already present takes the view and refreshes its list.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        if (wrapperAdapter != null) {
            wrapperAdapter.setHeaderView(headerView);
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Works like setHeaderView. Passing null removes the footer, because the footer count then
     * drops to 0.
     */
    public void setFooterView(View footerView) {
        this.footerView = footerView;
        if (wrapperAdapter != null) {
            wrapperAdapter.setFooterView(footerView);
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call builds a new wrapper around adapter and copies the stored header, footer,
     * listeners, selector and spacing into it before handing it to super. The wrapped adapter
     * never becomes the direct adapter. For the grid the span lookup is replaced as well, because
     * it reads header and footer positions from this specific wrapper.
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        wrapperAdapter = new HeaderFooterWrapperAdapter(this, adapter);
        wrapperAdapter.setOnItemClickListener(onItemClickListener);
        wrapperAdapter.setOnItemLongClickListener(onItemLongClickListener);
        wrapperAdapter.setHeaderView(headerView);
        wrapperAdapter.setFooterView(footerView);
        wrapperAdapter.setItemBackground(listSelector);
        wrapperAdapter.setMargins(verticalSpacing, horizontalSpacing);
        // Style 1 installed a GridLayoutManager in initAttributes, and this cast relies on that.
        if (recyclerStyle == 1) {
            ((GridLayoutManager) getLayoutManager()).setSpanSizeLookup(wrapperAdapter.getSpanSizeLookup(numColumns));
        }
        super.setAdapter(wrapperAdapter);
    }

    /**
     * Style 0 ignores the count. A grid with an adapter gets a span lookup for the new count, so
     * header and footer keep filling a row.
     */
    public void setNumColumns(int count) {
        numColumns = count;
        if (recyclerStyle == 1) {
            ((GridLayoutManager) getLayoutManager()).setSpanCount(count);
            if (wrapperAdapter != null) {
                ((GridLayoutManager) getLayoutManager()).setSpanSizeLookup(wrapperAdapter.getSpanSizeLookup(count));
            }
        } else if (recyclerStyle == 2) {
            ((StaggeredGridLayoutManager) getLayoutManager()).setSpanCount(count);
        }
    }

    /**
     * Marks holders the wrapper creates for the header or footer, so the recycle and attach
     * callbacks can tell them apart from holders of the wrapped adapter.
     */
    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * 处理header、footer的装饰器.同时处理了Margin
     */
    public static class HeaderFooterWrapperAdapter<VH extends RecyclerView.ViewHolder> extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Pixel margins written into each data item's layout params when its holder is created;
         * header and footer get none.
         */
        private int verticalMargin;
        private int horizontalMargin;
        private RecyclerView.Adapter adapter;
        private View headerView;
        private View footerView;
        private OnItemClickListener itemClickListener;
        private OnItemLongClickListener itemLongClickListener;
        /**
         * Passed as the parent argument to the click listeners.
         */
        private RecyclerView recyclerView;
        /**
         * Background resource id for data items; 0 skips setting it.
         */
        private int itemBackground;

        /**
         * The constructor calls a method on adapter right away, so adapter must be non-null. Its
         * observer passes every change on, range changes moved past the header.
         */
        public HeaderFooterWrapperAdapter(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
            this.adapter = adapter;
            this.recyclerView = recyclerView;
            // 被包装的adapter数据变化时刷新整个列表
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    HeaderFooterWrapperAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    // Example: with a header, a change at data position 3 is reported as adapter
                    // position 4.
                    notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    // Both positions are shifted by the header count before notifyItemMoved.
                    notifyItemMoved(fromPosition + getHeaderCount(), toPosition + getHeaderCount());
                }
            });
        }

        /**
         * Header and footer get the wrapper's own ITEM_HEADER and ITEM_FOOTER types. Any other
         * position asks the wrapped adapter with the header removed, so the wrapped types pass
         * through unchanged.
         */
        @Override
        public int getItemViewType(int position) {
            if (isHeaderPosition(position))
                return ITEM_HEADER;

            if (isFooterPosition(position))
                return ITEM_FOOTER;

            return adapter.getItemViewType(toDataPosition(position));
        }

        /**
         * There is at most one header and at most one footer, so each count is 0 or 1.
         */
        public int getHeaderCount() {
            return (headerView != null) ? 1 : 0;
        }

        public int getFooterCount() {
            return (footerView != null) ? 1 : 0;
        }

        private View getHeaderView() {
            return headerView;
        }

        private View getFooterView() {
            return footerView;
        }

        /**
         * The footer sits right after the data. Example: a header and 5 data items put the footer
         * at position 1 + 5 = 6.
         */
        private boolean isFooterPosition(int position) {
            return getFooterCount() != 0 && position == getHeaderCount() + adapter.getItemCount();
        }

        /**
         * With no header the count is 0, so no position is a header.
         */
        private boolean isHeaderPosition(int position) {
            return position < getHeaderCount();
        }

        private int toDataPosition(int position) {
            return position - getHeaderCount();
        }

        /**
         * Header and footer holders wrap the single stored view. Data holders come from the
         * wrapped adapter, whose item views must carry RecyclerView.LayoutParams or none for the
         * cast below, and get margins only when a spacing is non-zero.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case ITEM_HEADER:
                    return new HeaderFooterViewHolder(getHeaderView());

                case ITEM_FOOTER:
                    return new HeaderFooterViewHolder(getFooterView());

                default:
                    RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, viewType);
                    if (verticalMargin != 0 || horizontalMargin != 0) {
                        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                        // A view inflated without a parent has no params, so defaults of
                        // match-parent width and wrap-content height are attached to hold the
                        // margins.
                        if (layoutParams == null) {
                            layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            holder.itemView.setLayoutParams(layoutParams);
                        }
                        // Example: verticalSpacing 8 and horizontalSpacing 4 give each data item 8
                        // px above and below and 4 px left and right, so stacked items end up 16
                        // px apart.
                        layoutParams.topMargin = layoutParams.bottomMargin = verticalMargin;
                        layoutParams.leftMargin = layoutParams.rightMargin = horizontalMargin;
                    }
                    return holder;
            }
        }

        /**
         * setAdapter calls this before super.setAdapter, so the values are in place before any
         * holder is created.
         */
        public void setMargins(int verticalMargin, int horizontalMargin) {
            this.verticalMargin = verticalMargin;
            this.horizontalMargin = horizontalMargin;
        }

        /**
         * Header and footer holders stay with this wrapper. Every other holder was created by the
         * wrapped adapter and is passed back to it; the attach and detach calls and onFailedToRecycleView route the same
         * way.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof HeaderFooterViewHolder) {
                super.onViewRecycled(holder);
            } else {
                adapter.onViewRecycled(holder);
            }
        }

        /**
         * The type is recomputed from position. Header and footer only get the full-span flag;
         * data holders are bound by the wrapped adapter at the position minus the header count and
         * then get listeners and background.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final int viewType = getItemViewType(position);
            final int dataPosition = toDataPosition(position);
            switch (viewType) {
                case ITEM_HEADER:
                case ITEM_FOOTER:

                    // Set FullSpan for all header and footer items in
                    // a StaggeredGridLayoutManager
                    if(holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                        ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
                    }
                    break;
                default:
                    adapter.onBindViewHolder(holder, dataPosition);
                    // The listener is set again on every bind, replacing the one from the holder's
                    // previous position. It reports the data position together with the id from
                    // getItemId.
                    if (itemClickListener != null) {
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!isHeaderOrFooter(position)) {
                                    itemClickListener.onItemClick(recyclerView, v, dataPosition, getItemId(position));
                                }
                            }
                        });
                    }
                    if (itemLongClickListener != null) {
                        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                if (!isHeaderOrFooter(position)) {
                                    // The listener's result is returned as is, so false lets the
                                    // event continue; header and footer always return false.
                                    return itemLongClickListener.onItemLongClick(recyclerView, view, dataPosition, getItemId(position));
                                }
                                return false;
                            }
                        });
                    }
                    // Only applied when a selector was given, so without one the wrapped adapter's
                    // views keep their own background.
                    if (itemBackground != 0 && !isHeaderOrFooter(position)) {
                        holder.itemView.setBackgroundResource(itemBackground);
                    }
            }
        }

        /**
         * View types the wrapper reserves for its header and footer holders.
         */
        private static final int ITEM_HEADER = 111;
        private static final int ITEM_FOOTER = 112;

        /**
         * Default params are attached before storing so the header carries RecyclerView params
         * when laid out; null clears the header.
         */
        public void setHeaderView(View headerView) {
            if (headerView != null) {
                ensureLayoutParams(headerView);
            }
            this.headerView = headerView;
        }

        public void setFooterView(View footerView) {
            if (footerView != null) {
                ensureLayoutParams(footerView);
            }
            this.footerView = footerView;
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        public void setItemBackground(int itemBackground) {
            this.itemBackground = itemBackground;
        }

        /**
         * Returns a lookup bound to this wrapper: header and footer span spanCount columns, and
         * every data item spans one.
         */
        public GridLayoutManager.SpanSizeLookup getSpanSizeLookup(int spanCount) {
            return new GridSpanSizeLookup(null, spanCount);
        }

        // Ensure layout params on header and footer views
        private void ensureLayoutParams(View v) {
            if (v.getLayoutParams() == null) {
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(params);
            }
        }

        /**
         * Example: a header, 5 data items and no footer give 1 + 5 + 0 = 6.
         */
        @Override
        public int getItemCount() {
            return getHeaderCount() + adapter.getItemCount() + getFooterCount();
        }

        /**
         * Header and footer fall back to the base implementation; data ids come from the wrapped
         * adapter at the shifted position.
         */
        @Override
        public long getItemId(int position) {
            if (isHeaderPosition(position) || isFooterPosition(position)) {
                return super.getItemId(position);
            }
            return adapter.getItemId(toDataPosition(position));
        }

        public boolean isHeaderOrFooter(int position) {
            return isHeaderPosition(position) || isFooterPosition(position);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            if (holder instanceof HeaderFooterViewHolder) {
                super.onViewAttachedToWindow(holder);
            } else {
                adapter.onViewAttachedToWindow(holder);
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            if (holder instanceof HeaderFooterViewHolder) {
                super.onViewDetachedFromWindow(holder);
            } else {
                adapter.onViewDetachedFromWindow(holder);
            }
        }

        @Override
        public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
            if(holder instanceof HeaderFooterViewHolder) {
                return super.onFailedToRecycleView(holder);
            } else {
                return adapter.onFailedToRecycleView(holder);
            }
        }

        /**
         * Non-static, so it reads the enclosing wrapper's header and footer on each call;
         * mSpanSize is the full column count.
         */
        private final class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

            private final GridLayoutManager.SpanSizeLookup mDelegate;
            private final int mSpanSize;

            private GridSpanSizeLookup(GridLayoutManager.SpanSizeLookup delegate, int spanSize) {
                this.mDelegate = delegate;
                this.mSpanSize = spanSize;
            }

            // header和footer占满整行
            @Override
            public int getSpanSize(int position) {
                // Example: with 3 columns, a header at position 0 spans 3 and each data item spans
                // 1, so the data starts on the next row.
                return isHeaderOrFooter(position) ? mSpanSize : 1;
            }
        }
    }

    /**
     * Stored for future wrappers and pushed into the current one. It takes effect from the next
     * bind, since listeners are attached in onBindViewHolder.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        if (wrapperAdapter != null) {
            wrapperAdapter.setOnItemClickListener(onItemClickListener);
        }
    }

    /**
     * Follows the same rules as setOnItemClickListener.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
        if (wrapperAdapter != null) {
            wrapperAdapter.setOnItemLongClickListener(onItemLongClickListener);
        }
    }

    /**
     * position is the data position with the header already subtracted, and parent is the
     * BaseRecyclerView itself.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    /**
     * A true return consumes the long click.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, View view, int position, long id);
    }
}
