/*
 * Works as an image carousel. setImages copies the URLs into images and gives the pager a new
 * adapter that creates one CENTER_CROP ImageView per page on demand. It also builds one dot per
 * image when there are at least two. The page listener recolours the dots when a page is selected.
 * Auto-play runs nextPage on the handler until stopAutoPlay. Both start and stop remove any
 * pending post first, so calling startAutoPlay twice does not speed it up.
 */
package com.lantavan.common.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lantavan.common.R;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Image carousel: a ViewPager of images with a row of dots at the bottom, optionally turning the
 * page every few seconds.
 */
public class ViewPagerWithIndicator extends FrameLayout {
    /**
     * Milliseconds between page turns; the first turn after startAutoPlay also waits this long.
     */
    private static final long AUTO_PLAY_INTERVAL = 3000;

    private final ViewPager pager;
    private final LinearLayout dots;
    private final Handler handler = new Handler();
    /**
     * The adapter and nextPage read this field. setImages replaces it with a copy, so changes to
     * the caller's list later do not reach the pager.
     */
    private List<String> images = new ArrayList<>();

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            // With 0 or 1 images the page stays put, but the runnable keeps rescheduling itself,
            // so images added later start turning without a restart. Example: with 3 images, page
            // 2 goes to (2 + 1) % 3 = 0.
            if (images.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size(), true);
            }
            handler.postDelayed(this, AUTO_PLAY_INTERVAL);
        }
    };

    public ViewPagerWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        LayoutParams dotsLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotsLp.bottomMargin = UiUtils.dpToPx(8);
        addView(dots, dotsLp);
        // Keeps the dots in step with swipes and auto-play turns.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });
    }

    public void setImages(final ImageLoader imageLoader, List<String> urls, final OnItemClickListener listener) {
        images = new ArrayList<>(urls);
        // A new adapter on each call makes the pager drop the old pages. The adapter reads images,
        // not urls.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageLoader.displayImage(imageView, images.get(position), ImageLoader.ImageSize.LARGE);
                // Without a listener the pages are not clickable. The position passed back is the
                // page's index in images.
                if (listener != null) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(v, position);
                        }
                    });
                }
                // The page view itself is the key object: isViewFromObject compares it by
                // identity, and destroyItem removes it.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        dots.removeAllViews();
        // A single image gets no dots, so updateDots then loops over zero children.
        if (images.size() > 1) {
            for (int i = 0; i < images.size(); i++) {
                View dot = new View(getContext());
                int size = UiUtils.dpToPx(6);
                LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(size, size);
                dotLp.leftMargin = dotLp.rightMargin = UiUtils.dpToPx(3);
                dots.addView(dot, dotLp);
            }
        }
        updateDots(0);
    }

    private void updateDots(int selected) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Builds a new oval drawable for each dot on each call. The selected dot gets tc0 and
            // the others the fixed colour value.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == selected ? getResources().getColor(R.color.tc0) : 0xCCFFFFFF);
            dots.getChildAt(i).setBackgroundDrawable(circle);
        }
    }

    public void startAutoPlay() {
        handler.removeCallbacks(nextPage);
        handler.postDelayed(nextPage, AUTO_PLAY_INTERVAL);
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(nextPage);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
