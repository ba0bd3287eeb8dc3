/*
 * Shows the goods of one order as a vertical stack of rows and reuses existing row views across
 * calls instead of rebuilding them. Each row view carries its OrderItemViewHolder as its tag.
 * setItems keeps the number of child views equal to the size of the last list it was given, adding
 * rows to or trimming rows from the tail as needed. The holder fills a row from the item's
 * snapshot, including an optional extra block.
 */
package cn.selvolio.mall.module.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.OrderItem;
import cn.selvolio.mall.util.PriceFormat;

import com.lantavan.common.util.ImageLoader;

import java.util.List;

/**
 * 订单中的商品列表，复用已有的子View，多余的移除
 */
public class MyOrderLayout extends LinearLayout {
    /**
     * The list from the last setItems call; its size is taken as the current row count, so
     * children must not be added or removed elsewhere.
     */
    private List<OrderItem.Details> items;

    public MyOrderLayout(Context context) {
        super(context);
        init();
    }

    public MyOrderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyOrderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    public void setItems(List<OrderItem.Details> items, ImageLoader imageLoader) {
        if (items == null || items.isEmpty()) {
            removeAllViews();
            this.items = null;
            return;
        }
        // The old row count comes from the remembered list, not from getChildCount.
        final int oldSize = this.items == null ? 0 : this.items.size();
        if (oldSize <= items.size()) {
            // Growing or equal size: with 3 old rows and 5 items, rows 0 to 2 are rebound, and two
            // new rows are inflated and appended.
            for (int i = 0; i < items.size(); i++) {
                OrderItemViewHolder holder = null;
                if (i < oldSize) {
                    holder = (OrderItemViewHolder) getChildAt(i).getTag();
                } else {
                    // The holder constructor tags the view with itself, which lets later calls
                    // find the holder through getTag.
                    holder = new OrderItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_my_goods, null));
                    addView(holder.root);
                }
                if (holder != null) {
                    holder.bind(items.get(i), imageLoader);
                }
            }
        } else {
            // Shrinking: with 5 old rows and 2 items, rows 0 and 1 are rebound and removeViews(2,
            // 3) drops the last three.
            for (int i = 0; i < items.size(); i++) {
                OrderItemViewHolder holder = (OrderItemViewHolder) getChildAt(i).getTag();
                if (holder != null) {
                    holder.bind(items.get(i), imageLoader);
                }
            }
            removeViews(items.size(), oldSize - items.size());
        }
        // Kept by reference; the next call reads its size as the old row count.
        this.items = items;
    }

    @Override
    protected void onFinishInflate() {
        // Only calls the parent; nothing extra is set up after inflation.
        super.onFinishInflate();
    }

    /**
     * Looks up a row's child views by id once and keeps them, so rebinding needs no further
     * lookups.
     */
    static class OrderItemViewHolder {
        public View root;
        public ImageView coverView;
        public TextView nameView, priceView, countView, extTypeView, extSkuCountView, extSkuNameView, extSkuDescView;
        public ImageView extCoverView;
        public LinearLayout extLayout;

        public OrderItemViewHolder(View convertView) {
            root = convertView;
            coverView = (ImageView) convertView.findViewById(R.id.iv_cover);
            nameView = (TextView) convertView.findViewById(R.id.tv_goods_name);
            priceView = (TextView) convertView.findViewById(R.id.tv_goods_price);
            countView = (TextView) convertView.findViewById(R.id.tv_goods_count);

            extTypeView = (TextView) convertView.findViewById(R.id.tv_ext_type);
            extCoverView = (ImageView) convertView.findViewById(R.id.iv_ext_cover);
            extSkuCountView = (TextView) convertView.findViewById(R.id.tv_ext_sku_count);
            extSkuNameView = (TextView) convertView.findViewById(R.id.tv_ext_sku_name);
            extLayout = (LinearLayout) convertView.findViewById(R.id.layout_ext);
            extSkuDescView = (TextView) convertView.findViewById(R.id.tv_ext_sku_desc);
            convertView.setTag(this);
        }

        public void bind(OrderItem.Details item, ImageLoader imageLoader) {
            imageLoader.loadImage(coverView, item.merchandise_snapshot.image, ImageLoader.ImageSize.SMALL);
            nameView.setText(item.merchandise_snapshot.name);
            // The shown amount is price minus discount; for example, price 1999 and discount 500
            // pass 1499 to PriceFormat.centsToYuan, with ￥ prefixed.
            priceView.setText("￥" + PriceFormat.centsToYuan(item.merchandise_snapshot.price - item.merchandise_snapshot.discount));
            countView.setText("x" + item.count);

            // Without ext the extra block is hidden; with ext, the block is shown and filled from
            // ext under a fixed type label.
            if (item.merchandise_snapshot.ext == null) {
                extLayout.setVisibility(View.GONE);
            } else {
                extLayout.setVisibility(View.VISIBLE);
                imageLoader.loadImage(extCoverView, item.merchandise_snapshot.ext.image, ImageLoader.ImageSize.SMALL);
                extSkuCountView.setText("x" + item.merchandise_snapshot.ext.count);
                extSkuNameView.setText(item.merchandise_snapshot.ext.sku_name);
                extSkuDescView.setText(item.merchandise_snapshot.ext.pack_form);
                extTypeView.setText("赠品");
            }
        }
    }
}
