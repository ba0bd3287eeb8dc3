/*
 * Follows links through UriUtils from a running MainActivity and checks which screen each link
 * resolves to and what it loads. follow opens the link, takes the started intent, checks the class
 * it targets and launches that class with the same intent. The second test scrolls the home list
 * until a category block is attached, clicks it and hands the resulting intent back to the same
 * activity.
 */
package cn.selvolio.mall.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.module.article.ArticleDetailActivity;
import cn.selvolio.mall.module.group.mine.MyGroupDetailActivity;
import cn.selvolio.mall.module.main.MainActivity;
import cn.selvolio.mall.module.mall.ActivityDetailActivity;
import cn.selvolio.mall.module.mall.GoodsDetailActivity;
import cn.selvolio.mall.module.mall.cart.CartFragment;
import cn.selvolio.mall.module.mall.cart.CartListActivity;
import cn.selvolio.mall.module.mall.view.HomeCategoryLayout;

import com.lantavan.common.util.UriUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Links from the app's data (UriUtils): web links open the web page, app links the screen whose filter matches. */
public class LinkTest extends AppTestBase {

    /** Opens the link from the activity and starts the screen Android picks for it. */
    static <T extends Activity> T follow(Activity from, String link, Class<T> expected) {
        UriUtils.open(from, link);
        Intent intent = nextStartedActivity();
        assertEquals(expected.getName(), target(intent));
        return launch(expected, intent);
    }

    /** The home page's block of the category with that name, once it is laid out. */
    static View category(RecyclerView home, String name) {
        // Only children currently attached are searched, so a block outside the laid-out range
        // yields null until the list is scrolled to it.
        for (int i = 0; i < home.getChildCount(); i++) {
            View row = home.getChildAt(i);
            if (row instanceof HomeCategoryLayout && withText(row, name) != null) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void webAndAppLinksOpenTheirScreensWithTheQueryAsExtras() {
        login();
        Activity from = launch(MainActivity.class);
        String activity = "https://wx.shop.example/home/hmall/activity?activityId=k1";
        // The same activity page is reached through an https link and through a selvolio link, and
        // both load the https URL, so the app link's query reaches the page as parameters.
        assertEquals(activity, loaded(follow(from, activity, WebViewActivity.class)));
        assertEquals(activity, loaded(follow(from, "selvolio://mall/activity?activityId=k1", ActivityDetailActivity.class)));
        assertEquals("https://wx.shop.example/home/waresDetail?goods_id=g1&sku_id=s1&merchant_id=m1",
                loaded(follow(from, "selvolio://mall/goods?goods_id=g1&sku_id=s1&merchant_id=m1", GoodsDetailActivity.class)));
        assertEquals("https://wx.shop.example/health_article/info?id=3",
                loaded(follow(from, "selvolio://mall/article?id=3", ArticleDetailActivity.class)));
        CartListActivity cart = follow(from, "selvolio://mall/cart", CartListActivity.class);
        assertTrue(cart.getSupportFragmentManager().getFragments().get(0) instanceof CartFragment);
        assertFalse(follow(from, "selvolio://mall/group/mine/detail", MyGroupDetailActivity.class).isFinishing());
        // A selvolio path that no screen matches starts nothing.
        UriUtils.open(from, "selvolio://mall/nowhere");
        assertNull(nextStartedActivity());
        UriUtils.dial(from, "021-55550123");
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:021-55550123", dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void aHomeCategoryLinkOpensThatCategoryAndTabIndexItsTab() {
        chooseShanghaiMerchant();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView home = main.findViewById(R.id.recycler_home);
        await(() -> {
            // Each round scrolls to the second-to-last item so the lower blocks get laid out, and
            // the wait ends once the named category is attached.
            home.scrollToPosition(home.getAdapter().getItemCount() - 2);
            return category(home, "肉禽蛋") != null;
        });
        category(home, "肉禽蛋").findViewById(R.id.iv_category_img).performClick();
        // The click starts a MainActivity intent, which is delivered to the running activity
        // through newIntent instead of creating a new one.
        controller.newIntent(nextStartedActivity());
        await(() -> {
            // Lets posted work run each round until the goods pager and its adapter exist.
            idleFor(100);
            ViewPager pager = main.findViewById(R.id.pager_goods);
            return pager != null && pager.getAdapter() != null;
        });
        // The clicked category lands on page 2 of the pager, inside the fragment tagged 分类.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager_goods)).getCurrentItem());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("分类").isVisible());

        // Tab index 2 is delivered the same way and shows the article list page.
        MainActivity.start(main, 2);
        controller.newIntent(nextStartedActivity());
        idleFor(0);
        assertEquals("https://wx.shop.example/health_article/list", loaded(main));
    }
}
