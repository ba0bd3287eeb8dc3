/*
 * Shows coupons in a RecyclerView, one item_coupon row per Coupon, and reports taps on a row's use
 * button to a CouponClickListener by position. onCreateViewHolder and onBindViewHolder delegate to
 * createCouponHolder and bindCoupon, and their casts assume every item is a Coupon and every
 * holder a CouponViewHolder.
 */
package cn.selvolio.mall.module.main;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.Coupon;
import cn.selvolio.mall.util.PriceFormat;

import com.lantavan.common.BaseListAdapter;

import java.util.List;

/**
 * 优惠券列表
 */
public class CouponAdapter extends BaseListAdapter {

    /**
     * Checked at click time, so it may be set before or after rows are bound.
     */
    private CouponClickListener clickListener;

    public CouponAdapter(Context context, List dataList) {
        super(context, dataList);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return createCouponHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindCoupon((CouponViewHolder) viewHolder, position);
    }

    /**
     * Fills the four texts and installs a new click listener on each bind, so a recycled holder
     * reports the position of its latest bind. type_discount is passed through
     * PriceFormat.centsToYuan before display.
     */
    public void bindCoupon(@NonNull CouponViewHolder holder, final int position) {
        Coupon coupon = (Coupon) getItem(position);
        holder.moneyText.setText(PriceFormat.centsToYuan(coupon.type_discount));
        holder.nameText.setText(coupon.type_title);
        holder.limitText.setText(coupon.type_brief);
        holder.goodsLimitText.setText(coupon.type_description);
        holder.useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onCouponClick(position);
                }
            }
        });
    }

    public void setClickListener(CouponClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    public CouponViewHolder createCouponHolder(@NonNull final ViewGroup viewGroup, int viewType) {
        // Inflated against the parent without attaching, so the row gets the RecyclerView's layout
        // params.
        return new CouponViewHolder(inflater.inflate(R.layout.item_coupon, viewGroup, false));
    }

    static class CouponViewHolder extends RecyclerView.ViewHolder {

        private TextView moneyText;
        private TextView nameText;
        private TextView limitText;
        private TextView goodsLimitText;
        private TextView useButton;

        public CouponViewHolder(View itemView) {
            super(itemView);
            moneyText = (TextView) itemView.findViewById(R.id.tv_coupon_money);
            nameText = (TextView) itemView.findViewById(R.id.tv_coupon_name);
            limitText = (TextView) itemView.findViewById(R.id.tv_price_limit);
            goodsLimitText = (TextView) itemView.findViewById(R.id.tv_goods_limit);
            useButton = (TextView) itemView.findViewById(R.id.btn_use_coupon);
        }
    }

    public interface CouponClickListener {
        void onCouponClick(int position);
    }
}
