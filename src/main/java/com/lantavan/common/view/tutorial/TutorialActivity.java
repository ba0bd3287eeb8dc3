/*
 * Shows a full-screen, swipeable walkthrough. A subclass supplies a TutorialConfig through
 * createConfig(), and the activity builds one TutorialFragment per page in a ViewPager, a row of
 * indicator dots, and a bottom bar inflated from a ViewStub. The mode, style, skippable and
 * custom-layout setters must run by the end of onTutorialCreate(), because the bottom bar is built
 * right after that hook and pages read style when they are created. Each page change retints the
 * dots and swaps the skip, next and done controls.
 */
package com.lantavan.common.view.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lantavan.common.R;
import com.lantavan.common.util.DeviceUtils;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.nineoldandroids.view.ViewHelper;

public abstract class TutorialActivity extends android.support.v7.app.AppCompatActivity {
    private ViewPager pager;
    private PagerAdapter adapter;
    private LinearLayout indicators;
    private View doneButton;
    private Button skipButton;
    private ImageButton nextButton;
    private ViewStub bottomStub;
    private TutorialConfig config;
    /**
     * Passed to TutorialFragment.newInstance. Values 0, 1 and 2 pick a page layout; any other
     * value gives pages no view.
     */
    private int style = 0;
    /**
     * Picks the bottom bar: 0 and 1 inflate the two built-in layouts. Mode 2 uses customLayout
     * when it is set, and also makes the last page spring the done button into place.
     */
    private int mode = 0;
    private boolean skippable = true;
    /**
     * Mode 2 layout resource. -1 means none, so the second built-in layout is used.
     */
    private int customLayout = -1;

    private final SpringSystem springSystem = SpringSystem.create();
    /**
     * Exists only when the config has pages. Its value runs from 0 (done button pushed down by its
     * own height) to 1 (done button in place).
     */
    private Spring animation;
    /**
     * Attached in onResume and detached in onPause, so the done button moves only while the
     * activity is in the foreground.
     */
    private final DoneButtonTranslator listener = new DoneButtonTranslator();


    public void setStyle(int style) {
        this.style = style;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCustomLayout(int res) {
        this.customLayout = res;
    }

    private class DoneButtonTranslator extends SimpleSpringListener {
        @Override
        public void onSpringUpdate(Spring anim) {
            // Maps the spring value 0..1 linearly onto a downward offset that runs from the
            // button's height to 0. For a 120 px button, a value of 0.25 gives 120 - 0.25 * 120 =
            // 90 px below its laid-out place.
            float translationY = (float) SpringUtil.mapValueFromRangeToRange(anim.getCurrentValue(), 0, 1, doneButton.getHeight(), 0);
            doneButton.setTranslationY(translationY);
        }
    }


    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter calls this whenever it needs a page fragment. Each call
            // therefore builds a fresh fragment and fills it from the config before it is
            // attached.
            TutorialFragment frag = TutorialFragment.newInstance(style);

            // Each array is read only when it is set and non-empty. TutorialConfig setters pad
            // short arrays to the page count, so position stays in range, and padded slots arrive
            // as 0 or null, which the fragment treats as unset.
            if (config.getBackgroundColors() != null && config.getBackgroundColors().length > 0) {
                frag.setBackgroundColor(config.getBackgroundColors()[position]);
            }
            if (config.getHeadings() != null && config.getHeadings().length > 0) {
                frag.setHeading(config.getHeadings()[position]);
            }
            if (config.getContents() != null && config.getContents().length > 0) {
                frag.setContent(config.getContents()[position]);
            }
            if (config.getImages() != null && config.getImages().length > 0) {
                frag.setImageRes(config.getImages()[position]);
            }

            if (config.getHeadingColors() != null && config.getHeadingColors().length > 0) {
                frag.setHeadingColor(config.getHeadingColors()[position]);
            }
            if (config.getContentColors() != null && config.getContentColors().length > 0) {
                frag.setContentColor(config.getContentColors()[position]);
            }

            if (config.getHeadingSizes() != null && config.getHeadingSizes().length > 0) {
                frag.setHeadingSize(config.getHeadingSizes()[position]);
            }
            if (config.getContentSizes() != null && config.getContentSizes().length > 0) {
                frag.setContentSize(config.getContentSizes()[position]);
            }

            return frag;
        }

        @Override
        public int getCount() {
            return config.getCount();
        }
    }

    /**
     * Makes a swipe look like a crossfade: pages stay in place while their contents slide and
     * fade. Child views are looked up by id, and any view that is missing is simply not animated.
     */
    public class TutorialPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();

            View backgroundView = page.findViewById(R.id.tutorial_container);
            View titleView = page.findViewById(R.id.heading);
            View descriptionView = page.findViewById(R.id.content);
            View imageView = page.findViewById(R.id.welcome_img);

            // The pager has already shifted a page in (-1, 1) by position * pageWidth, so
            // translating by the negative holds it still. For width 1080 and position 0.5 the page
            // gets -540, while the heading and content get +540 and alpha 0.5.
            if (0 <= position && position < 1) {
                ViewHelper.setTranslationX(page, -position * pageWidth); // Counteract the default swipe
            }

            if (-1 < position && position <= 0) {
                ViewHelper.setTranslationX(page, -position * pageWidth); // Counteract the default swipe
            }

            if (position <= -1 || position >= 1) {
                // Page is not visible
            } else if (position == 0) {
                // Page is selected
            } else {
                // Page is between -1 and 1 -- run any animations

                if (backgroundView != null) {
                    ViewHelper.setAlpha(backgroundView, 1 - Math.abs(position));
                }

                if (titleView != null) {
                    ViewHelper.setTranslationX(titleView, pageWidth * position); // Slide the title
                    ViewHelper.setAlpha(titleView, 1 - Math.abs(position)); // Fade the title
                }

                if (descriptionView != null) {
                    ViewHelper.setTranslationX(descriptionView, pageWidth * position); // Slide the content
                    ViewHelper.setAlpha(descriptionView, 1 - Math.abs(position)); // Fade the content
                }

                if (imageView != null) {
                    // The width is halved with integer division, so the image moves 1080 / 2 * 0.5
                    // = 270 px and lags behind the text.
                    ViewHelper.setTranslationX(imageView, pageWidth / 2 * position); // Slide the content image in slower
                    ViewHelper.setAlpha(imageView, 1 - Math.abs(position)); // Fade the content image
                }
            }
        }
    }

    /**
     * Tints the dot at currentItem with tc8 and every other dot with tc3; an index at or past the
     * page count changes nothing. It relies on setupIndicators having added exactly one dot per
     * page.
     */
    private void updateIndicators(int currentItem) {
        if (currentItem < config.getCount()) {
            for (int i = 0; i < config.getCount(); i++) {
                ImageView indicator = (ImageView) indicators.getChildAt(i);

                if (i == currentItem) {
                    indicator.setColorFilter(getResources().getColor(R.color.tc8));
                } else {
                    indicator.setColorFilter(getResources().getColor(R.color.tc3));
                }
            }
        }
    }

    private void setupIndicators() {
        indicators = (LinearLayout) findViewById(R.id.circles);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels with rounding: at density 1.5 this gives (int) (7.5 + 0.5) = 8
        // px of left and right padding per dot.
        int margin = (int) (5f * scale + 0.5f);

        for (int i = 0; i < config.getCount(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(R.mipmap.ic_swipe_indicator_white_18dp);
            dot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dot.setAdjustViewBounds(true);
            dot.setPadding(margin, 0, margin, 0);
            indicators.addView(dot);
        }

        updateIndicators(0);
    }

    /**
     * Must run once, after onTutorialCreate, because a ViewStub can be inflated only once. The
     * chosen layout must contain views with ids skip, next and done, plus bottom_container when
     * mode is 2.
     */
    private void setupBottomControls() {

        bottomStub = (ViewStub) findViewById(R.id.bottom_stub);

        switch (mode) {
            case 0:
                bottomStub.setLayoutResource(R.layout.tutorial_bottom_1);
                break;
            case 1:
                bottomStub.setLayoutResource(R.layout.tutorial_bottom_2);
                break;
            case 2:
                if (customLayout != -1) {
                    bottomStub.setLayoutResource(customLayout);
                    break;
                }
                bottomStub.setLayoutResource(R.layout.tutorial_bottom_2);
                break;
        }

        bottomStub.inflate();

        skipButton = (Button) findViewById(R.id.skip);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishTutorial();
            }
        });

        nextButton = (ImageButton) findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });

        doneButton = findViewById(R.id.done);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishTutorial();
            }
        });

        if (!skippable) {
            // INVISIBLE keeps the button's space in the bar, so the other controls do not shift.
            skipButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Called after the content view is set and before any controls or pages are built.
     */
    protected abstract void onTutorialCreate(Bundle savedInstanceState);

    /**
     * Called once the pager, controls and dots are set up and the first page's state has been
     * applied.
     */
    protected void onTutorialReady() {
    }

    /**
     * Both skip and done end the tutorial here; subclasses can override this method to act before
     * finishing.
     */
    protected void finishTutorial() {
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }

    protected abstract TutorialConfig createConfig();

    @Override
    public void onBackPressed() {
        // Back never closes the activity, because super.onBackPressed() is not called. In this
        // class the tutorial is left through skip or done.
        if (pager.getCurrentItem() == 0) {
            // Back does nothing on the first step.
            return;
        }
        // Otherwise, select the previous step.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceUtils.supportsTranslucentStatus()) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // A null config, or one with no pages, finishes the activity at once, and no view, pager
        // or spring is created.
        config = createConfig();

        if (config != null && config.getCount() > 0) {
            setContentView(R.layout.activity_tutorial);

            onTutorialCreate(savedInstanceState);

            setupBottomControls();

            pager = (ViewPager) findViewById(R.id.pager);
            adapter = new TutorialPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);
            // Passing true makes the pager draw page views from last to first while the
            // transformer is active.
            pager.setPageTransformer(true, new TutorialPageTransformer());

            ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateIndicators(position);

                    // On the last page, mode 2 hides the whole bottom bar and springs the done
                    // button up, while other modes hide skip and next. Done is shown in every
                    // mode.
                    if (position == config.getCount() - 1) {

                        if (mode == 2) {
                            findViewById(R.id.bottom_container).setVisibility(View.GONE);
                            animation.setEndValue(1);
                        } else {
                            skipButton.setVisibility(View.INVISIBLE);
                            nextButton.setVisibility(View.GONE);
                        }
                        doneButton.setVisibility(View.VISIBLE);

                    } else if (position < config.getCount() - 1) {

                        // Moving back from the last page reverses this: the bar returns and the
                        // spring runs back to 0, or skip (only if skippable) and next reappear.
                        // Done is hidden.
                        if (mode == 2) {

                            findViewById(R.id.bottom_container).setVisibility(View.VISIBLE);
                            animation.setEndValue(0);

                        } else {

                            if (skippable) {
                                skipButton.setVisibility(View.VISIBLE);
                            }
                            nextButton.setVisibility(View.VISIBLE);

                        }
                        doneButton.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            pager.addOnPageChangeListener(pageListener);

            // The spring must exist before the first onPageSelected call below, which sets its end
            // value in mode 2.
            animation = springSystem.createSpring();

            setupIndicators();
            // The pager selects no page at first, so the shown page is handled here: a single page
            // is also the last one.
            pageListener.onPageSelected(pager.getCurrentItem());
            onTutorialReady();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pager is null when onCreate finished early on an empty config.
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        animation.removeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        animation.addListener(listener);
    }

}
