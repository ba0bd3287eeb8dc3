/*
 * Binds GoodsItem lists in one of three row styles, single, double or grid, chosen once per
 * adapter by layoutType. That value decides both the layout inflated in newGoodsViewHolder and the
 * per-style setup in the GoodsViewHolder constructor. bindItem fills the images, sold-out marker,
 * names with optional keyword highlighting, prices and add-to-cart controls, plus either a
 * single-price line for grid cells or a wrapped tag row for the other styles, and opens
 * GoodsDetailActivity on tap. Add-to-cart taps go through addToCart, and setData swaps keyword and
 * items together.
 */
package cn.selvolio.mall.module.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.GoodsItem;
import cn.selvolio.mall.module.user.LoginActivity;
import cn.selvolio.mall.util.PriceFormat;

import com.lantavan.common.BaseListAdapter;
import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.view.AutoLineBreakLayout;

import java.util.List;

/**
 * 商品展示
 */

public class GoodsAdapter extends BaseListAdapter {

    /**
     * Values for layoutType. GRID_LAYOUT selects item_goods_grid, while the other two share
     * item_goods and differ in which add-to-cart control is shown.
     */
    public static final int SINGLE_LAYOUT = 0;
    public static final int DOUBLE_LAYOUT = 1;
    public static final int GRID_LAYOUT = 2;

    /**
     * Fixed at construction; every holder this adapter creates uses it, and the viewType argument
     * is not consulted.
     */
    private int layoutType;

    private ImageLoader imageLoader;
    /**
     * When non-empty, bindItem colors the first match in the name and in the description; null or
     * empty shows plain text.
     */
    private String keyword;

    public GoodsAdapter(Context context, List items) {
        this(context, items, SINGLE_LAYOUT, null);
    }

    public GoodsAdapter(Context context, List<GoodsItem> items, int layoutType) {
        this(context, items, layoutType, null);
    }

    public GoodsAdapter(Context context, List<GoodsItem> items, int layoutType, String keyword) {
        super(context, items);
        this.layoutType = layoutType;
        imageLoader = new ImageLoader(context);
        this.keyword = keyword;
    }
    public GoodsAdapter(Context context, List<GoodsItem> items, String keyword) {
        this(context, items, SINGLE_LAYOUT, keyword);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Delegates to newGoodsViewHolder, which picks the layout from layoutType.
        return newGoodsViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((GoodsViewHolder) holder, position);
    }

    public void bindItem(@NonNull final GoodsViewHolder holder, int position) {
        final GoodsItem item = (GoodsItem) getItem(position);
        imageLoader.displayImage(holder.coverImage, item.image, ImageLoader.ImageSize.SMALL);
        if (TextUtils.isEmpty(item.label_img)) {
            holder.tagImage.setVisibility(View.GONE);
        } else {
            imageLoader.displayImage(holder.tagImage, item.label_img, ImageLoader.ImageSize.SMALL);
            holder.tagImage.setVisibility(View.VISIBLE);
        }
        // Only a stock of exactly 0 counts as sold out, and the same test below hides the
        // add-to-cart control.
        holder.soldOutImage.setVisibility(item.stock == 0 ? View.VISIBLE : View.GONE);

        if (TextUtils.isEmpty(keyword)) {
            holder.nameText.setText(item.sku_name);
            holder.descText.setText(item.description);
        } else {
            // 搜索高亮逻辑
            int index = item.sku_name.indexOf(keyword);
            int descIndex = item.description.indexOf(keyword);
            // indexOf finds only the first, case-sensitive occurrence. For example, keyword tea in
            // sku_name Green tea gives index 6 and a colored span from 6 to 9.
            if (index != -1) {
                SpannableString spannableString = new SpannableString(item.sku_name);
                // The span covers index up to index plus the keyword length, exclusive at the end,
                // so exactly the matched text gets R.color.tc9.
                spannableString.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(R.color.tc9)), index, keyword.length() + index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.nameText.setText(spannableString);
            } else {
                holder.nameText.setText(item.sku_name);
            }
            if (descIndex != -1) {
                SpannableString spannableString = new SpannableString(item.description);
                spannableString.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(R.color.tc9)), descIndex, keyword.length() + descIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.descText.setText(spannableString);
            } else {
                holder.descText.setText(item.description);
            }
        }

        // Both prices go through PriceFormat.centsToYuan and get the yuan sign prefixed; the
        // original price shows struck through, as set up in the holder.
        holder.salePriceText.setText("￥" + PriceFormat.centsToYuan(item.getRealPrice()));
        holder.originalPriceText.setText("￥" + PriceFormat.centsToYuan(item.getOriginalPrice()));
        if (item.stock == 0) {
            // Double rows toggle the button when their layout has one; every other case, including
            // a double row without the button, toggles the image instead.
            if (layoutType == DOUBLE_LAYOUT && holder.addCartButton != null) {
                holder.addCartButton.setVisibility(View.GONE);
            } else {
                holder.addCartImage.setVisibility(View.GONE);
            }
        } else {
            if (layoutType == DOUBLE_LAYOUT && holder.addCartButton != null) {
                holder.addCartButton.setVisibility(View.VISIBLE);
            } else {
                holder.addCartImage.setVisibility(View.VISIBLE);
            }
            // Listeners go on both controls whenever stock is non-zero, whichever one is visible,
            // and both add this row's item.
            holder.addCartImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCart(item);
                }
            });
            if (holder.addCartButton != null) {
                holder.addCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToCart(item);
                    }
                });
            }
        }

        // Grid cells show one line: promotion text first, otherwise single_price_desc, otherwise
        // the view is INVISIBLE so it keeps its space and the cells stay aligned.
        if (layoutType == GRID_LAYOUT) {
            if (!TextUtils.isEmpty(item.getPromotionStr())) {
                holder.singlePriceText.setVisibility(View.VISIBLE);
                holder.singlePriceText.setText(item.getPromotionStr());
            } else if (TextUtils.isEmpty(item.single_price_desc)) {
                holder.singlePriceText.setVisibility(View.INVISIBLE);
            } else {
                holder.singlePriceText.setVisibility(View.VISIBLE);
                holder.singlePriceText.setText(item.single_price_desc);
            }
        } else {
            // Tags are rebuilt on every bind because holders are recycled. Up to three are added
            // in order: single_price_desc, promotion text, then a purchase-limit tag whenever
            // limit_count is non-zero, so a limit_count of 2 puts 2 into that tag's text.
            holder.tagLayout.removeAllViews();

            if (!TextUtils.isEmpty(item.single_price_desc)) {
                View tagView = LayoutInflater.from(this.context).inflate(R.layout.item_goods_tag, null);
                TextView tagText = (TextView) tagView.findViewById(R.id.tv_tag);
                tagText.setText(item.single_price_desc);
                holder.tagLayout.addView(tagView);
            }
            if (!TextUtils.isEmpty(item.getPromotionStr())) {
                View tagView = LayoutInflater.from(this.context).inflate(R.layout.item_goods_tag, null);
                TextView tagText = (TextView) tagView.findViewById(R.id.tv_tag);
                tagText.setText(item.getPromotionStr());
                holder.tagLayout.addView(tagView);
            }
            if (item.limit_count != 0) {
                View tagView = LayoutInflater.from(this.context).inflate(R.layout.item_goods_tag, null);
                TextView tagText = (TextView) tagView.findViewById(R.id.tv_tag);
                tagText.setText("限购" + item.limit_count + "件");
                holder.tagLayout.addView(tagView);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a url extra is sent. GoodsDetailActivity rewrites url only when a goods_id
                // extra is present, so the URL built here is left as it is.
                String url = "https://wx.shop.example/home/waresDetail?goods_id=" + item.goods_id + "&sku_id=" + item.sku_id + "&merchant_id=" + item.merchant_id;
                context.startActivity(new Intent(context, GoodsDetailActivity.class)
                        .putExtra("url", url));
            }
        });
    }

    public void setData(List<GoodsItem> items, String keyword) {
        // The keyword is set before setItems, so rows bound after the swap use the new highlight
        // term.
        this.keyword = keyword;
        super.setItems(items);
    }

    static class GoodsViewHolder extends RecyclerView.ViewHolder {

        public ImageView coverImage;
        public ImageView soldOutImage;
        public ImageView tagImage;
        public TextView nameText;
        public TextView descText;
        public TextView originalPriceText;
        public TextView salePriceText;
        public ImageView addCartImage;
        public Button addCartButton;
        public TextView singlePriceText;
        public AutoLineBreakLayout tagLayout;

        public GoodsViewHolder(View itemView, int layoutType) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
            soldOutImage = (ImageView) itemView.findViewById(R.id.iv_cell_out);
            tagImage = (ImageView) itemView.findViewById(R.id.iv_tag);
            nameText = (TextView) itemView.findViewById(R.id.tv_goods_name);
            descText = (TextView) itemView.findViewById(R.id.tv_goods_desc);
            originalPriceText = (TextView) itemView.findViewById(R.id.tv_goods_price);
            salePriceText = (TextView) itemView.findViewById(R.id.tv_goods_sale_price);
            addCartImage = (ImageView) itemView.findViewById(R.id.iv_add_cart);
            // btn_add_cart may be absent from the inflated layout, which is why every use of
            // addCartButton checks for null.
            addCartButton = (Button) itemView.findViewById(R.id.btn_add_cart);
            singlePriceText = (TextView) itemView.findViewById(R.id.tv_single_price);
            tagLayout = (AutoLineBreakLayout) itemView.findViewById(R.id.layout_tag);
            // Strikes through the original price once per holder, so bindItem only has to set its
            // text.
            originalPriceText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            if (layoutType == GRID_LAYOUT) {
                itemView.getLayoutParams().width = DeviceUtil.getScreenWidth() / 3;
                itemView.findViewById(R.id.layout_left).getLayoutParams().width = (int) (DeviceUtil.getScreenWidth() / 4.5f);
                singlePriceText.getLayoutParams().width = DeviceUtil.getScreenWidth() / 5;
            } else if (layoutType == DOUBLE_LAYOUT) {
                // Double rows start with the button shown and the image hidden, and single rows
                // the reverse; bindItem later toggles only the control used by this style.
                if (addCartButton != null) {
                    addCartButton.setVisibility(View.VISIBLE);
                }
                addCartImage.setVisibility(View.GONE);
            } else {
                if (addCartButton != null) {
                    addCartButton.setVisibility(View.GONE);
                }
                addCartImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @NonNull
    public GoodsViewHolder newGoodsViewHolder(@NonNull ViewGroup parent, int viewType) {
        // layoutType alone picks the layout: grid rows inflate item_goods_grid, while single and
        // double rows share item_goods.
        return new GoodsViewHolder(inflater.inflate(layoutType == GRID_LAYOUT ? R.layout.item_goods_grid : R.layout.item_goods, parent, false), layoutType);
    }

    private void addToCart(GoodsItem item) {
        // Logged-in users add the item directly. The ActivityCallback cast requires the adapter's
        // context to be an Activity, as with the activity HomeFragment passes in.
        if (AccountManager.getInstance().isLoggedIn()) {
            MallRepository.getInstance().addToCart(item.goods_id, item.sku_id, new ActivityCallback((Activity) context));
        } else {
            // Users who are not logged in are sent to LoginActivity, and the item is not added.
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }
}
