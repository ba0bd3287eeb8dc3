/*
 * Builds the mall home screen as a pull-to-refresh list. Its header holds a banner pager, service
 * and icon rows, a rotating article strip, a countdown goods row, a hot-goods block and an article
 * list; its body is a category adapter and its footer a guess-like goods list. initView wires the
 * views once, and initData registers for EventBus events and starts the first load. Every load
 * goes through loadHome, which holds back while the merchant id is empty and otherwise fetches
 * HomeData and hands it to showHomeData. A pull, a retry or a MerchantChangeEvent re-enters
 * loadHome, and showHomeData rebuilds only the sections whose data is non-null, reusing adapters
 * across loads.
 */
package cn.selvolio.mall.module.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.HomeRepository;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Banner;
import cn.selvolio.mall.entity.HealthArticle;
import cn.selvolio.mall.entity.HomeData;
import cn.selvolio.mall.entity.event.MerchantChangeEvent;
import cn.selvolio.mall.entity.event.MerchantGetFailedEvent;
import cn.selvolio.mall.module.article.ArticleDetailActivity;
import cn.selvolio.mall.module.mall.GoodsAdapter;
import cn.selvolio.mall.module.mall.view.HomeArticleSwitcher;
import cn.selvolio.mall.module.mall.view.HomeCategoryLayout;
import cn.selvolio.mall.view.CountDownView;

import com.lantavan.common.BaseFragment;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.UriUtils;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.ViewPagerWithIndicator;
import com.lantavan.common.view.pullrefresh.PullToRefreshView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {

    private PullToRefreshView refreshLayout;
    private ViewPagerWithIndicator bannerPager;
    private LinearLayout serviceLayout;
    private LinearLayout iconLayout;
    private LinearLayout healthArticleLayout;
    private LinearLayout killLayout;
    private LinearLayout articleListLayout;
    private LinearLayout guessLikeLayout;
    private BaseRecyclerView homeRecycler;
    private HomeArticleSwitcher articleSwitcher;
    private CountDownView killCountDown;
    private BaseRecyclerView killRecycler;
    private BaseRecyclerView guessLikeRecycler;
    private HomeCategoryLayout hotLayout;
    private HomeRepository homeApi;
    /**
     * Null until the first HomeData carrying homeCategories arrives. Until then the recycler holds
     * the empty adapter set in initView, which showHomeData replaces with this one and then
     * reuses.
     */
    private HomeCategoryAdapter homeAdapter;
    private ImageLoader imageLoader;
    /**
     * Created from the first non-empty kill list and refilled through setItems on later loads, so
     * the recycler keeps one adapter; guessLikeAdapter follows the same pattern.
     */
    private GoodsAdapter killAdapter;
    private GoodsAdapter guessLikeAdapter;

    @Override
    protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    protected void initView() {
        homeRecycler = (BaseRecyclerView) findView(R.id.recycler_home);
        View headerView = LayoutInflater.from(activity).inflate(R.layout.fragment_home_header, null);
        View footerView = LayoutInflater.from(activity).inflate(R.layout.fragment_home_footer, null);
        // Most home sections live in these inflated header and footer views, so their children are
        // looked up on them directly rather than through findView.
        homeRecycler.setHeaderView(headerView);
        homeRecycler.setFooterView(footerView);
        // Placeholder with an empty list so the recycler has an adapter before any data;
        // showHomeData swaps in homeAdapter on the first categories it receives.
        homeRecycler.setAdapter(new HomeCategoryAdapter(activity, new ArrayList<>()));
        bannerPager = (ViewPagerWithIndicator) headerView.findViewById(R.id.pager_banner);
        serviceLayout = (LinearLayout) headerView.findViewById(R.id.layout_service);
        iconLayout = (LinearLayout) headerView.findViewById(R.id.layout_icon);
        healthArticleLayout = (LinearLayout) headerView.findViewById(R.id.layout_health_article);
        articleSwitcher = (HomeArticleSwitcher) headerView.findViewById(R.id.article_switcher);
        killLayout = (LinearLayout) headerView.findViewById(R.id.layout_kill);
        killCountDown = (CountDownView) headerView.findViewById(R.id.kill_count_down);
        killRecycler = (BaseRecyclerView) headerView.findViewById(R.id.kill_recycler);
        articleListLayout = (LinearLayout) headerView.findViewById(R.id.layout_article_list);
        hotLayout = (HomeCategoryLayout) headerView.findViewById(R.id.layout_hot);

        guessLikeLayout = (LinearLayout) footerView.findViewById(R.id.layout_guess_like);
        guessLikeRecycler = (BaseRecyclerView) footerView.findViewById(R.id.recycler_guess_like);

        refreshLayout = (PullToRefreshView) findView(R.id.refresh_home);
        // Only the pull-down refresh is used, because all home sections arrive in the single
        // loadHomeData response and there is nothing to page.
        refreshLayout.setLoadMoreEnable(false);
        refreshLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Pull refresh passes loadType 1, while the first load and retries pass 0; the
                // value goes to StatusCallback unchanged.
                loadHome(1);
            }
        });
        // Makes the banner as tall as the screen is wide, a square pager; for example, a 1080 px
        // wide screen gives a 1080 px tall banner.
        bannerPager.getLayoutParams().height = DeviceUtil.getScreenWidth();
        // The nested goods lists are kept from taking focus, so filling them does not pull focus
        // into the header or footer.
        killRecycler.setFocusable(false);
        killRecycler.setFocusableInTouchMode(false);
        guessLikeRecycler.setFocusable(false);
        guessLikeRecycler.setFocusableInTouchMode(false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy(), so the two must stay paired.
        EventBus.getDefault().register(this);
        homeApi = HomeRepository.getInstance();
        imageLoader = new ImageLoader(activity);
        // The first load uses type 0; if no merchant id is known yet, this only shows the loading
        // view.
        loadHome(0);
    }

    private void loadHome(int loadType) {
        // With no merchant id the request is not sent. A loading view covers the fragment until
        // one of the onEvent handlers below either reloads or shows the error view.
        if (TextUtils.isEmpty(MallRepository.getInstance().getMerchant().id)) {
            UiUtils.showLoading((ViewGroup) getView());
        } else {
            homeApi.loadHomeData(new StatusCallback<HomeData>(this, loadType) {
                @Override
                public void onSuccess(HomeData homeData) {
                    // The base callback runs first, then the sections are bound from the response.
                    super.onSuccess(homeData);
                    showHomeData(homeData);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Closes the pull header whenever the request finishes; a type 0 load never
                    // pulled it, and the call is made anyway.
                    refreshLayout.onHeaderRefreshComplete();
                }

                @Override
                public void onRetry() {
                    super.onRetry();
                    // Retry goes back through loadHome with type 0, so the merchant-id check runs
                    // again before a new request.
                    loadHome(0);
                }
            });
        }
    }

    private void showHomeData(final HomeData homeData) {
        // Each section below checks its field for null first: a null field leaves that section as
        // the previous load left it, while an empty list hides it.
        if (homeData.banner != null) {
            List<String> bannerImages = new ArrayList<>();
            for (Banner banner : homeData.banner) {
                bannerImages.add(banner.img);
            }
            bannerPager.setImages(imageLoader, bannerImages, new ViewPagerWithIndicator.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The click reads hot_link from the same homeData.banner list the images came
                    // from, so a pager position maps to the matching banner entry.
                    UriUtils.openLink(activity, homeData.banner.get(position).hot_link);
                }
            });
        }
        if (homeData.homeService != null) {
            // Cleared first so that a reload replaces the service items rather than appending to
            // them.
            serviceLayout.removeAllViews();
            // The background is applied in the callback when the drawable arrives, while the item
            // views below are built right away.
            imageLoader.loadDrawable(homeData.homeService.bg_img, new ChainedCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable data) {
                    super.onSuccess(data);
                    serviceLayout.setBackgroundDrawable(data);
                }

                @Override
                public boolean shouldShowToast() {
                    return false;
                }
            });
            if (homeData.homeService.sub_config != null) {
                for (HomeData.HomeIcon.SubConfig iconData : homeData.homeService.sub_config) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.item_home_service, serviceLayout, false);
                    ImageView coverImage = (ImageView) view.findViewById(R.id.iv_cover);
                    TextView nameText = (TextView) view.findViewById(R.id.tv_name);
                    imageLoader.displayImage(coverImage, iconData.img, ImageLoader.ImageSize.SMALL);
                    nameText.setText(iconData.name);
                    try {
                        // A missing or malformed text_color makes parseColor throw; the exception
                        // is swallowed, so the text keeps the color from the item layout.
                        nameText.setTextColor(Color.parseColor(iconData.text_color));
                    } catch (Exception ignored) {
                    }
                    serviceLayout.addView(view);
                }
            }
        }

        if (homeData.homeIcon != null) {
            iconLayout.removeAllViews();
            imageLoader.loadDrawable(homeData.homeIcon.bg_img, new ChainedCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable data) {
                    super.onSuccess(data);
                    iconLayout.setBackgroundDrawable(data);
                }

                @Override
                public boolean shouldShowToast() {
                    return false;
                }
            });
            if (homeData.homeIcon.sub_config != null) {
                for (final HomeData.HomeIcon.SubConfig iconData : homeData.homeIcon.sub_config) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.item_home_icon, iconLayout, false);
                    UiUtils.setTouchFeedback(view);
                    ImageView coverImage = (ImageView) view.findViewById(R.id.iv_cover);
                    TextView nameText = (TextView) view.findViewById(R.id.tv_name);
                    imageLoader.displayImage(coverImage, iconData.img, ImageLoader.ImageSize.SMALL);
                    nameText.setText(iconData.title);
                    try {
                        nameText.setTextColor(Color.parseColor(iconData.text_color));
                    } catch (Exception ignored) {
                    }
                    // iconData is final so each listener opens its own icon's hot_link.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UriUtils.openLink(activity, iconData.hot_link);
                        }
                    });
                    iconLayout.addView(view);
                }
            }
        }

        if (homeData.headArticles != null) {
            if (homeData.headArticles.size() == 0) {
                healthArticleLayout.setVisibility(View.GONE);
            } else {
                articleSwitcher.setArticles(homeData.headArticles, 3000);
                articleSwitcher.setOnItemClickListener(new HomeArticleSwitcher.ItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        // Any tap ignores position and starts MainActivity with the argument 2.
                        MainActivity.start(activity, 2);
                    }
                });
                healthArticleLayout.setVisibility(View.VISIBLE);
            }
        }

        if (homeData.kill != null) {
            if (homeData.kill.merchandises == null || homeData.kill.merchandises.size() == 0) {
                killLayout.setVisibility(View.GONE);
                // The timer is stopped when the section hides, so a countdown from an earlier load
                // does not keep running out of sight.
                killCountDown.stopTimer();
            } else {
                killLayout.setVisibility(View.VISIBLE);
                // The end time is set before startTimer, so the countdown runs toward this load's
                // end_date.
                killCountDown.setEndTime(homeData.kill.end_date);
                killCountDown.startTimer();
                if (killAdapter == null) {
                    killAdapter = new GoodsAdapter(activity, homeData.kill.merchandises, GoodsAdapter.GRID_LAYOUT);
                    killRecycler.setAdapter(killAdapter);
                } else {
                    killAdapter.setItems(homeData.kill.merchandises);
                }
            }
        }

        if (homeData.hot != null) {
            if (homeData.hot.merchandises == null || homeData.hot.merchandises.size() == 0) {
                hotLayout.setVisibility(View.GONE);
            } else {
                // Binding happens only for a non-empty merchandise list, and the block is shown
                // after it is filled.
                hotLayout.bindActivity(homeData.hot);
                hotLayout.setVisibility(View.VISIBLE);
            }
        }

        if (homeData.healthArticles != null) {
            if (homeData.healthArticles.size() == 0) {
                // Hidden without clearing, so earlier article views stay attached but invisible
                // until a non-empty list rebuilds them.
                articleListLayout.setVisibility(View.GONE);
            } else {
                articleListLayout.removeAllViews();
                for (final HealthArticle article : homeData.healthArticles) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.item_home_article, articleListLayout, false);
                    UiUtils.setTouchFeedback(view);
                    TextView titleText = (TextView) view.findViewById(R.id.tv_article_title);
                    TextView descText = (TextView) view.findViewById(R.id.tv_article_desc);
                    ImageView coverImage = (ImageView) view.findViewById(R.id.iv_article_cover);
                    titleText.setText(article.title);
                    descText.setText(article.description);
                    imageLoader.displayImage(coverImage, article.image, ImageLoader.ImageSize.LARGE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The detail screen receives the tapped article's article_id under the
                            // extra key id.
                            startActivity(new Intent(activity, ArticleDetailActivity.class)
                                    .putExtra("id", article.article_id));
                        }
                    });
                    articleListLayout.addView(view);
                }
                articleListLayout.setVisibility(View.VISIBLE);
            }
        }

        if (homeData.homeCategories != null) {
            if (homeAdapter == null) {
                homeAdapter = new HomeCategoryAdapter(activity, homeData.homeCategories);
                // Replaces the empty placeholder adapter from initView; later loads only swap the
                // items.
                homeRecycler.setAdapter(homeAdapter);
            } else {
                homeAdapter.setItems(homeData.homeCategories);
            }
        }

        if (homeData.guessLike != null) {
            if (homeData.guessLike.size() == 0) {
                guessLikeLayout.setVisibility(View.GONE);
            } else {
                if (guessLikeAdapter == null) {
                    guessLikeAdapter = new GoodsAdapter(activity, homeData.guessLike,
                            GoodsAdapter.DOUBLE_LAYOUT);
                    guessLikeRecycler.setAdapter(guessLikeAdapter);
                } else {
                    guessLikeAdapter.setItems(homeData.guessLike);
                }
                guessLikeLayout.setVisibility(View.VISIBLE);
            }
        }

        // After every bind the outer list jumps back to its first position, so a refresh or
        // merchant change shows the header first.
        homeRecycler.scrollToPosition(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banner auto-play runs only while the fragment is resumed and is stopped again in
        // onPause.
        bannerPager.startAutoPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerPager.stopAutoPlay();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, matching the register call in initData.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(MerchantChangeEvent event) {
        // A merchant change reloads with type 1. This also moves on from the loading view that
        // loadHome showed when it found no merchant id.
        loadHome(1);
    }

    public void onEvent(MerchantGetFailedEvent event) {
        // Replaces the fragment content with an error view whose tap restarts locating through
        // MallRepository; no home data is requested here.
        UiUtils.showErrorView((ViewGroup) getView(), "定位失败，\n点击重新定位", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MallRepository.getInstance().startLocating(activity);
            }
        });
    }
}
