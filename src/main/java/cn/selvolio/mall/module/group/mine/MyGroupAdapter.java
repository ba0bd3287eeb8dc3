/*
 * Binds each MyGroupItem of the user's teams into a card. The card shows the product image, title,
 * group price, optional cash back, status label and progress icon, a countdown and two buttons.
 * The RecyclerView overrides forward to createItemHolder and bindItem. bindItem only sets the
 * countdown's end time; MyGroupFragment calls updateCountDown on visible holders once a second.
 * The order button opens GroupOrderDetailActivity with the item's id.
 */
package cn.selvolio.mall.module.group.mine;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.MyGroupItem;
import cn.selvolio.mall.module.group.order.GroupOrderDetailActivity;
import cn.selvolio.mall.util.PriceFormat;
import cn.selvolio.mall.view.CountDownView;

import com.lantavan.common.BaseListAdapter;
import com.lantavan.common.util.ImageLoader;

import java.util.List;

/**
 * Items in the base list must be MyGroupItem instances, because bindItem casts them.
 */
public class MyGroupAdapter extends BaseListAdapter {

    /**
     * Same order as in the detail screen: schedules 0 to 2 are running, 3 (every stage reached) is
     * success and 4 is failure.
     */
    private static final int[] STATUS_ICONS = new int[]{R.mipmap.ing1,
            R.mipmap.ing2, R.mipmap.ing3, R.mipmap.success, R.mipmap.fail};

    /**
     * Created once in the constructor and shared by all cards.
     */
    private ImageLoader imageLoader;

    public MyGroupAdapter(Context context, List items) {
        super(context, items);
        imageLoader = new ImageLoader(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @NonNull
    public ItemViewHolder createItemHolder(@NonNull ViewGroup parent,
                                           int viewType) {
        // Inflating against the parent without attaching lets the cell take the parent's layout
        // parameters, while the RecyclerView adds the view itself.
        return new ItemViewHolder(inflater.inflate(R.layout.item_my_group, parent, false));
    }

    public void bindItem(@NonNull ItemViewHolder holder, int position) {
        // Declared final so that the order button's listener can capture this item.
        final MyGroupItem item = (MyGroupItem) getItem(position);
        imageLoader.loadImage(holder.coverImage, item.detail_img, ImageLoader.ImageSize.SMALL);
        holder.titleText.setText(item.merchandise_name);
        holder.priceText.setText("￥" + PriceFormat.centsToYuan(item.group_price));

        // INVISIBLE keeps the space of a zero cash back, so the card layout does not shift.
        if (item.cash_back == 0) {
            holder.discountText.setVisibility(View.INVISIBLE);
        } else {
            holder.discountText.setVisibility(View.VISIBLE);
            holder.discountText.setText("￥" + PriceFormat.centsToYuan(item.cash_back));
        }

        holder.minCountText.setText("最多" + item.max_number + "人成团");

        // A running team shows 拼团中 and an icon for schedule 0 to 3; any other schedule clears the
        // icon.
        if ("UNDERWAY".equals(item.team_status)) {
            holder.statusText.setText("拼团中");
            // Only schedules 0 to 3 have an image; any other value clears it instead of indexing
            // past the array.
            if (item.schedule > 3 || item.schedule < 0) {
                holder.stepImage.setImageBitmap(null);
            } else {
                holder.stepImage.setImageResource(STATUS_ICONS[item.schedule]);
            }
        } else {
            // Any team_status other than UNDERWAY and SUCCESS, including null, shows the failure
            // label and icon.
            if ("SUCCESS".equals(item.team_status)) {
                holder.statusText.setText("拼团成功");
                holder.stepImage.setImageResource(STATUS_ICONS[3]);
            } else {
                holder.statusText.setText("拼团失败");
                holder.stepImage.setImageResource(STATUS_ICONS[4]);
            }
        }

        // Visibility follows item.status, a field separate from team_status; only PAID shows the
        // countdown row.
        if ("PAID".equals(item.status)) {
            holder.countDownLayout.setVisibility(View.VISIBLE);
        } else {
            holder.countDownLayout.setVisibility(View.GONE);
        }

        // The end time is set even when the row is hidden, so the fragment's per-second update
        // always works from this item's value.
        holder.countDownView.setEndTime(item.expiration_time);

        if ("UNDERWAY".equals(item.team_status) && item.schedule != 3
                && !"UNDERWAY".equals(item.team_status) && item.schedule == 3) {
            holder.toGroupButton.setVisibility(View.GONE);
        } else {
            holder.toGroupButton.setVisibility(View.VISIBLE);
            // A running team below schedule 3 gets the invite text. Every other item, such as an
            // UNDERWAY team at schedule 3, gets 拼团详情.
            if ("UNDERWAY".equals(item.team_status) && item.schedule != 3) {
                holder.toGroupButton.setText("邀请好友拼团");
            } else {
                holder.toGroupButton.setText("拼团详情");
            }
        }

        // The order button appears only for SUCCESS teams.
        if ("SUCCESS".equals(item.team_status)) {
            holder.toOrderButton.setVisibility(View.VISIBLE);
        } else {
            holder.toOrderButton.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so a recycled holder opens the order of the item
        // it currently shows.
        holder.toOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, GroupOrderDetailActivity.class)
                        .putExtra("id", item.id));
            }
        });
    }

    /**
     * Caches the card's child views once per inflated cell; the fields are public so that
     * MyGroupFragment can reach countDownView.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout countDownLayout;
        public final CountDownView countDownView;
        public final ImageView coverImage;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView discountText;

        public final TextView minCountText;
        public final TextView statusText;
        public final Button toOrderButton;
        public final ImageView stepImage;
        public final Button toGroupButton;

        public ItemViewHolder(View view) {
            super(view);
            countDownLayout = view.findViewById(R.id.layout_count_down);
            countDownView = view.findViewById(R.id.group_count_down);
            coverImage = view.findViewById(R.id.iv_cover);
            titleText = view.findViewById(R.id.tv_merchandise_title);
            priceText = view.findViewById(R.id.tv_group_price);
            discountText = view.findViewById(R.id.tv_group_discount);
            statusText = view.findViewById(R.id.tv_group_status);
            minCountText = view.findViewById(R.id.tv_min_count);
            toOrderButton = view.findViewById(R.id.btn_to_order);
            toGroupButton = view.findViewById(R.id.btn_to_group);
            stepImage = view.findViewById(R.id.iv_step);
        }
    }
}
