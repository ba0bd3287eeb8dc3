/*
 * Checks the main activity's home tab against the server's home data for the Shanghai merchant. It
 * covers the sections shown, pull-to-refresh, the error view and retry, where each kind of item
 * leads, and the dialogs shown on entry. Most tests begin with openHome, which waits as a guest,
 * picks the merchant and waits for the hot section's title. Started intents are reduced by opened
 * to the target's simple class name plus one extra or query value. settle lets wall-clock time
 * pass so that dialogs which come late would have shown.
 */
package cn.selvolio.mall.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.HealthArticle;
import cn.selvolio.mall.module.mall.view.HomeArticleSwitcher;
import cn.selvolio.mall.module.user.LoginActivity;

import com.lantavan.common.util.PrefUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class HomeFragmentTest extends AppTestBase {

    @Test
    public void homeShowsEverySectionOfTheMerchantsHomeData() {
        MainActivity main = openHome();
        String top = texts(main.getWindow().getDecorView());
        // These texts are all near the top, so one pass over the window's views finds them.
        for (String shown : new String[]{"坏果包赔", "肉禽蛋", "限时秒杀", "智利车厘子", "15.96元/100g", "爆款推荐", "绿叶菜保鲜小窍门"}) {
            assertTrue(shown, top.contains(shown));
        }
        View hotRow = ((ViewGroup) main.findViewById(R.id.layout_hot).findViewById(R.id.recycler_goods)).getChildAt(0);
        // Hot rows show the add-to-cart button and hide the icon variant.
        assertTrue(hotRow.findViewById(R.id.btn_add_cart).isShown());
        assertFalse(hotRow.findViewById(R.id.iv_add_cart).isShown());
        // The banner view wraps a ViewPager as its first child; its adapter holds the two banners.
        assertEquals(2, banner(main).getAdapter().getCount());
        ViewGroup home = main.findViewById(R.id.recycler_home);
        StringBuilder below = new StringBuilder();
        // The recycler lays out only the rows on screen, so the test scrolls 800 px ten times and
        // keeps the texts of each pass; the lower sections and the end-of-list text appear only
        // along the way.
        for (int i = 0; i < 10; i++) {
            home.scrollBy(0, 800);
            idleFor(100);
            below.append(texts(home));
        }
        for (String shown : new String[]{"当季鲜果", "清晨采摘", "冷链直达", "猜你喜欢", "三黄鸡", "没有更多了"}) {
            assertTrue(shown, below.toString().contains(shown));
        }
    }

    @Test
    public void pullToRefreshReloadsAndKeepsTheHeaderOpenUntilTheAnswer() {
        MainActivity main = openHome();
        ViewGroup articles = main.findViewById(R.id.layout_article_list);
        // Emptying the article list first means the three articles can only come back from the
        // reload.
        articles.removeAllViews();
        View refresh = main.findViewById(R.id.refresh_home);
        // Dragging down 500 px from y 300 pulls the refresh header open.
        drag(refresh, 300, 800);
        assertTrue(texts(refresh).contains("正在刷新"));
        // A scroll of 0 means the header has closed again, which must only happen once the
        // articles are back.
        await(() -> refresh.getScrollY() == 0 && articles.getChildCount() == 3);
    }

    @Test
    public void aFailedLoadShowsTheErrorViewAndRetryLoadsTheHome() {
        awaitGuest();
        chooseShanghaiMerchant();
        // With the server stopped, the first home load fails and the no-response notice shows
        // instead of the refresh layout.
        server.stop();
        MainActivity main = launch(MainActivity.class);
        await(() -> texts(main.getWindow().getDecorView()).contains(main.getString(R.string.notice_no_response)));
        assertFalse(main.findViewById(R.id.refresh_home).isShown());
        useNewServer();
        ((View) main.findViewById(R.id.text_notice_tip).getParent()).performClick();
        await(() -> texts(main.getWindow().getDecorView()).contains("爆款推荐"));
        // Once the home has loaded, the notice view is removed and no longer found.
        assertNull(main.findViewById(R.id.text_notice_tip));
    }

    @Test
    public void homeItemsOpenWhatTheyLinkTo() {
        MainActivity main = openHome();
        // Takes any intent already started while the home opened, so the next one read is the
        // banner's.
        nextStartedActivity();
        banner(main).getChildAt(0).performClick();
        assertEquals("WebViewActivity url=https://wx.shop.example/home/hmall/activity?activityId=k1", opened("url"));
        ViewGroup icons = main.findViewById(R.id.layout_icon);
        // The fourth icon leads to an activity detail for k1.
        icons.getChildAt(3).performClick();
        assertEquals("ActivityDetailActivity activityId=k1", opened("activityId"));
        ((ViewGroup) main.findViewById(R.id.layout_article_list)).getChildAt(0).performClick();
        assertEquals("ArticleDetailActivity id=ar1", opened("id"));
        HomeArticleSwitcher switcher = main.findViewById(R.id.article_switcher);
        // The switcher's headline opens the main activity on tab 2.
        switcher.getCurrentView().performClick();
        assertEquals("MainActivity tab_index=2", opened("tab_index"));
        HealthArticle only = new HealthArticle();
        only.description = "唯一一条头条";
        // A single article with a 3000 ms interval must still be shown.
        switcher.setArticles(Collections.singletonList(only), 3000);
        assertNotNull(withText(switcher, "唯一一条头条"));
    }

    @Test
    public void guestsGetTheRedBagAndOnceTheyHaveAMobileTheDailyAd() {
        openHome();
        Dialog redBag = ShadowDialog.getLatestDialog();
        // A guest gets the new-user red bag first.
        assertTrue(redBag.isShowing() && texts(redBag.getWindow().getDecorView()).contains("新人专享红包"));
        settle();
        // After 1.5 s still only one dialog has been shown, so nothing else was stacked on the red
        // bag.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        redBag.findViewById(R.id.view_get).performClick();
        assertFalse(redBag.isShowing());
        // Taking the red bag closes it and sends the guest to log in.
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // With a mobile number saved, the daily ad dialog shows instead of the red bag.
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "user_mobile", MOBILE);
        launch(MainActivity.class);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.iv_red_bag) != null);
        Dialog ad = ShadowDialog.getLatestDialog();
        ad.findViewById(R.id.iv_red_bag).performClick();
        assertFalse(ad.isShowing());
        // The ad leads to goods g101.
        assertEquals("GoodsDetailActivity goods_id=g101", opened("goods_id"));
        launch(MainActivity.class);
        settle();
        // Two dialogs shown so far, the red bag and the ad, so a third launch showed no new one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theHomeShownAgainReplacesTheOpenRedBag() {
        openHome();
        Dialog first = ShadowDialog.getLatestDialog();
        launch(MainActivity.class);
        // Launching the home again dismisses the earlier dialog before it shows its own.
        assertFalse(first.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_dialog_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewUserGetsTheCouponListOnce() {
        login();
        openHome();
        await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("新人无门槛券"));
        Dialog coupons = ShadowDialog.getLatestDialog();
        // The coupon amount is 10.
        assertEquals("10", ((TextView) coupons.findViewById(R.id.tv_coupon_money)).getText().toString());
        coupons.findViewById(R.id.btn_use_coupon).performClick();
        assertFalse(coupons.isShowing());
        // Using the coupon closes the list and opens the main activity on tab 1.
        assertEquals("MainActivity tab_index=1", opened("tab_index"));
        launch(MainActivity.class);
        settle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // After a relaunch the latest dialog is either closed or not the coupon list.
        assertFalse(latest.isShowing() && texts(latest.getWindow().getDecorView()).contains("新人无门槛券"));
    }

    private static MainActivity openHome() {
        awaitGuest();
        chooseShanghaiMerchant();
        MainActivity main = launch(MainActivity.class);
        await(() -> texts(main.getWindow().getDecorView()).contains("爆款推荐"));
        return main;
    }

    private static ViewPager banner(MainActivity main) {
        // The banner's pager is the first child of the pager_banner layout.
        return (ViewPager) ((ViewGroup) main.findViewById(R.id.pager_banner)).getChildAt(0);
    }

    /** Lets the app run for a while, HTTP included. */
    private static void settle() {
        // Waits on the wall clock rather than a condition, so whatever runs during await gets 1.5
        // s.
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** The activity the next started intent lands on, and the named extra or query parameter. */
    private static String opened(String key) {
        Intent intent = nextStartedActivity();
        String name = target(intent);
        // A link with data is read by its query parameter, and an intent without one by its
        // extras.
        Object value = intent.getData() != null ? intent.getData().getQueryParameter(key) : intent.getExtras().get(key);
        // For example, a goods detail with goods_id g101 becomes "GoodsDetailActivity
        // goods_id=g101".
        return name.substring(name.lastIndexOf('.') + 1) + " " + key + "=" + value;
    }
}
