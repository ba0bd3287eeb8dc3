/*
 * Inflates a home-page block (a cover image, a title, a subtitle and a goods list) into itself and
 * fills it from either an activity zone or a goods category. bindActivity shows a one-column list
 * with dividers and hides the subtitle. bindCategory sets the subtitle and makes the cover open
 * the category page for that type. Both methods build the goods adapter on the first bind and only
 * pass it new items afterwards.
 */
package cn.selvolio.mall.module.mall.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.ActivityInfo;
import cn.selvolio.mall.entity.HomeData;
import cn.selvolio.mall.module.mall.GoodsAdapter;

import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UriUtils;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.RatioImageView;

public class HomeCategoryLayout extends LinearLayout {
    private RatioImageView coverView;
    private TextView titleView, subtitleView;
    private BaseRecyclerView goodsList;
    private GoodsAdapter adapter;
    private ImageLoader imageLoader;

    public HomeCategoryLayout(Context context) {
        super(context);
        init();
    }

    public HomeCategoryLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeCategoryLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // One loader per layout, shared by the cover image in both bind methods.
        imageLoader = new ImageLoader(getContext());
        // Inflated into this view and attached, so the lookups below search this layout's own
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_category_home, this);
        titleView = (TextView) findViewById(R.id.tv_category_name);
        subtitleView = (TextView) findViewById(R.id.tv_category_sub_name);
        coverView = (RatioImageView) findViewById(R.id.iv_category_img);
        goodsList = (BaseRecyclerView) findViewById(R.id.recycler_goods);

        // Focus is turned off both normally and in touch mode, so the embedded goods list cannot
        // be focused.
        goodsList.setFocusable(false);
        goodsList.setFocusableInTouchMode(false);
    }

    public void bindActivity(ActivityInfo activityInfo) {
        // The column count and divider are applied again on every call; the thickness comes from a
        // dimen resource and the colour from R.color.dc1.
        goodsList.setNumColumns(1);
        goodsList.setDivider(getResources().getDimensionPixelSize(R.dimen.divider_line_thickness), R.color.dc1);

        titleView.setText(activityInfo.name);
        subtitleView.setVisibility(View.GONE);
        // A null or empty zone_img hides the cover instead of leaving an empty image slot.
        if (TextUtils.isEmpty(activityInfo.zone_img)) {
            coverView.setVisibility(View.GONE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            imageLoader.loadImage(coverView, activityInfo.zone_img, ImageLoader.ImageSize.LARGE);
        }
        // The adapter's mode (DOUBLE_LAYOUT here, GRID_LAYOUT in bindCategory) is fixed on first
        // bind. Later binds only swap data, so one instance should stay in one mode.
        if (adapter == null) {
            adapter = new GoodsAdapter(getContext(), activityInfo.merchandises, GoodsAdapter.DOUBLE_LAYOUT);
            goodsList.setAdapter(adapter);
        } else {
            adapter.setItems(activityInfo.merchandises);
        }
    }

    public void bindCategory(final HomeData.HomeCategory homeCategory) {
        titleView.setText(homeCategory.type_name);
        subtitleView.setText(homeCategory.type_sub_name);
        // A null or empty type_image hides the cover; the click listener is attached only when an
        // image is loaded.
        if (TextUtils.isEmpty(homeCategory.type_image)) {
            coverView.setVisibility(View.GONE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            imageLoader.loadImage(coverView, homeCategory.type_image, ImageLoader.ImageSize.LARGE);
            coverView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With type_id 12, the opened link is the category path's URI followed by
                    // "?type_id=12"; the id is appended as it is, without encoding.
                    UriUtils.open(getContext(),
                            UriUtils.getUri(getContext(), R.string.path_category) + "?type_id=" + homeCategory.type_id);
                }
            });
        }
        if (adapter == null) {
            adapter = new GoodsAdapter(getContext(), homeCategory.list, GoodsAdapter.GRID_LAYOUT);
            goodsList.setAdapter(adapter);
        } else {
            adapter.setItems(homeCategory.list);
        }
    }
}
