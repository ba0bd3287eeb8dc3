/*
 * Shows a list of image URLs full-screen in a horizontal pager on a black background, with a
 * "position/count" label near the bottom edge. start() packs the URL list and the starting index
 * into the intent, and onCreate reads them back and builds the whole view tree in code. An adapter
 * creates one ImageView per page through a single shared ImageLoader. A page-change listener keeps
 * the label in step with the pager, and tapping any image finishes the activity.
 */
package com.lantavan.common.view.photopick;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;

import java.util.ArrayList;

/**
 * Full-screen image viewer: swipe through the images, tap one to close.
 */
public class PhotoViewActivity extends AppCompatActivity {
    /**
     * Intent extra keys written by start() and read in onCreate; both sides must use the same key.
     */
    private static final String EXTRA_URLS = "urls";
    private static final String EXTRA_INDEX = "index";

    /**
     * Never null after onCreate, because a missing extra becomes an empty list, so the adapter
     * then reports zero pages.
     */
    private ArrayList<String> urls;
    private TextView indexText;

    public static void start(Context context, ArrayList<String> urls, int index) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        intent.putStringArrayListExtra(EXTRA_URLS, urls);
        intent.putExtra(EXTRA_INDEX, index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
        if (urls == null) {
            urls = new ArrayList<>();
        }
        // One loader serves every page; the anonymous adapter captures it, which is why it is
        // final.
        final ImageLoader imageLoader = new ImageLoader(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ViewPager pager = new ViewPager(this);
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        indexText = new TextView(this);
        indexText.setTextColor(Color.WHITE);
        indexText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        FrameLayout.LayoutParams indexLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indexLp.bottomMargin = UiUtils.dpToPx(24);
        root.addView(indexText, indexLp);
        setContentView(root);

        // The pager asks for pages as they come near the screen and drops them as they leave. Each
        // page's key object is the ImageView itself, so isViewFromObject compares by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageLoader.displayImage(imageView, urls.get(position), ImageLoader.ImageSize.LARGE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // A dropped page's view is removed; if the page comes back, instantiateItem builds
                // a new ImageView and loads the image again.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // The index defaults to 0 when the extra is absent.
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        pager.setCurrentItem(index, false);
        // onPageSelected fires only when the page actually changes, so starting on page 0 would
        // leave the label empty; setting it here covers that case.
        showIndex(pager.getCurrentItem());
    }

    private void showIndex(int position) {
        // The position is 0-based, so the third of five images reads "3/5"; an empty list shows
        // nothing instead of "1/0".
        indexText.setText(urls.isEmpty() ? "" : (position + 1) + "/" + urls.size());
    }
}
