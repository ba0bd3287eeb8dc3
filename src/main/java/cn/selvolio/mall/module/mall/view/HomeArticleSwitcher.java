/*
 * Cycles a list of articles through the two views of a ViewSwitcher on a timer, binding each
 * article into the off-screen view before flipping to it. setArticles resets the position and
 * shows the first article. scheduleNext then posts a delayed message, and the handler shows the
 * next article and posts again, so the loop runs while there are two or more articles. The handler
 * holds the switcher only through a weak reference and drops its queued messages once the view is
 * gone.
 */
package cn.selvolio.mall.module.mall.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.HealthArticle;

import com.lantavan.common.util.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 健康头条推荐栏，循环显示推荐的健康小知识
 */
public class HomeArticleSwitcher extends ViewSwitcher {
    private ArticleHandler handler;
    private ArrayList<HealthArticle> articles;
    private int intervalMillis;
    private int currentIndex;
    private ImageLoader imageLoader;
    /**
     * Receives the index of the article that the clicked view was last bound to.
     */
    ItemClickListener listener;

    public HomeArticleSwitcher(Context context) {
        this(context, null);
    }

    public HomeArticleSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
        initAnimations();
    }

    private void bindArticle(HealthArticle article, View convertView, final int position) {
        TextView titleView = (TextView) convertView.findViewById(R.id.tv_article_title);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_article_cover);
        titleView.setText(article.description);
        imageLoader.loadImage(imageView, article.image, ImageLoader.ImageSize.SMALL);
        // The listener is set again on every bind because the two views are reused, so each click
        // reports the position currently shown.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    private void initViews() {
        imageLoader = new ImageLoader(getContext());
        articles = new ArrayList<>();
        // Created with the constructing thread's looper, so the timer messages are handled on that
        // thread.
        handler = new ArticleHandler(this);
        // ViewSwitcher uses the factory at once to create both of its child views from this
        // layout.
        setItemLayout(R.layout.item_head_article);
    }

    private void initAnimations() {
        setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.switch_in));
        setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.switch_out));
    }

    public void showNextArticle() {
        // With no article nothing is bound or switched here; a single one is shown once, and
        // scheduleNext cycles only from two on.
        if (articles == null || articles.isEmpty()) {
            return;
        }
        // 取得下一个将要显示的Item索引
        currentIndex = currentIndex == articles.size() - 1 ? 0 : currentIndex + 1;
        // 给将要进入显示区的View绑定数据
        bindArticle(articles.get(currentIndex), getNextView(), currentIndex);
        // With three articles the index goes from -1 (after setArticles) to 0, 1, 2 and back to 0;
        // showNext then animates the freshly bound view in.
        showNext();
    }

    public void setItemLayout(final int layout) {
        setFactory(new ViewFactory() {
            @Override
            public View makeView() {
                return LayoutInflater.from(getContext()).inflate(layout, null);
            }
        });
    }

    public void setArticles(List<HealthArticle> items, int timeInMillis) {
        // -1 makes the first showNextArticle land on index 0; this reset and the new interval
        // apply even when items is null.
        currentIndex = -1;
        intervalMillis = timeInMillis;

        if (items == null) {
            return;
        }
        // 数据准备好
        articles.clear();
        // The items are copied into the switcher's own list, so later changes to the caller's list
        // are not seen.
        articles.addAll(items);
        // 显示第一条
        showNextArticle();
        // 预约下一条
        scheduleNext();
    }

    public void scheduleNext() {
        if (articles == null || articles.size() < 2) {
            return;
        }
        // Any queued message is dropped first, so only one timer runs even when setArticles is
        // called again before the previous delay ends.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, intervalMillis);
    }

    private static class ArticleHandler extends Handler {
        private WeakReference<HomeArticleSwitcher> switcherRef;

        public ArticleHandler(HomeArticleSwitcher articleSwitcher) {
            super();
            switcherRef = new WeakReference<HomeArticleSwitcher>(articleSwitcher);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HomeArticleSwitcher articleSwitcher = switcherRef.get();
            if (articleSwitcher != null) {
                // Each message shows one article and books the next, so the cycle continues until
                // the view is collected or fewer than two articles remain.
                articleSwitcher.showNextArticle();
                articleSwitcher.scheduleNext();
            } else {
                // The switcher has been collected, so queued messages are dropped and the cycle
                // ends.
                removeMessages(0);
            }
        }
    }

    public static interface ItemClickListener {
        public void onClick(int position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
