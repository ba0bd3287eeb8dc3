/*
 * Robolectric tests of the me tab, index 4 of the main screen. When logged in, the header shows
 * the user's nickname, coupon count and point count, and each entry opens its own screen. A table
 * of view id, expected target and expected extra drives one loop over all the entries. As a guest,
 * the header shows the not-logged-in text until a login or logout redraws it.
 */
package cn.selvolio.mall.module.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.module.WebViewActivity;
import cn.selvolio.mall.module.group.mine.MyGroupActivity;
import cn.selvolio.mall.module.main.MainActivity;
import cn.selvolio.mall.module.mall.order.MyOrderActivity;
import cn.selvolio.mall.module.user.address.MyAddressActivity;

import org.junit.Test;

/** The me tab (tab 4 of the main screen). */
public class UserCenterTest extends AppTestBase {

    @Test
    public void showsTheUserWithPointsAndCouponsAndOpensItsEntries() {
        login();
        MainActivity main = mainTab(4);
        await(() -> "3张".equals(text(main, R.id.tv_coupon_count)) && "120分".equals(text(main, R.id.tv_point_count)));
        assertEquals("小鲜", text(main, R.id.tv_nickname));
        // Drains activities started while the tab opened, so each click below reads its own
        // intent.
        while (nextStartedActivity() != null) {
        }
        // Each row holds the view id, a target class or intent action, and the expected extra
        // (URL, status or data). Order rows add the tab index the order screen should open on; for
        // example, the NOTPAY row expects tab 2.
        Object[][] entries = {
                {R.id.ll_my_head, UserInfoActivity.class, null},
                {R.id.ll_manage_house, MyAddressActivity.class, null},
                {R.id.ll_manage_user, MyGroupActivity.class, null},
                {R.id.ll_my_setting, SettingActivity.class, null},
                // 联系客服 dials customer service
                {R.id.ll_contact_us, Intent.ACTION_DIAL, "tel:021-55550123"},
                // my orders, opened on the tab of the status
                {R.id.ll_my_order, MyOrderActivity.class, null, 0},
                {R.id.tv_order_daizhifu, MyOrderActivity.class, "NOTPAY", 2},
                {R.id.tv_order_daishouhuo, MyOrderActivity.class, "PAID", 0},
                {R.id.tv_order_peisongzhong, MyOrderActivity.class, "DISTRIBUTION", 1},
                {R.id.layout_point, WebViewActivity.class, "https://wx.shop.example/home/hmall/point"},
                {R.id.layout_coupon, WebViewActivity.class, "https://wx.shop.example/home/hmall/mycoupon"},
        };
        for (Object[] entry : entries) {
            main.findViewById((Integer) entry[0]).performClick();
            Intent started = nextStartedActivity();
            // A string target is an intent action, checked against the intent's action and its
            // data URI.
            if (entry[1] instanceof String) {
                assertEquals(entry[1], started.getAction());
                assertEquals(entry[2], started.getDataString());
                continue;
            }
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            // Web entries carry their address in "url" and order entries their status in "status".
            // For the other screens null is expected, so they must carry no "status" extra.
            String extra = entry[1] == WebViewActivity.class ? started.getStringExtra("url") : started.getStringExtra("status");
            assertEquals(entry[2], extra);
            // Only the four-element order rows launch MyOrderActivity to check which tab shows
            // first.
            if (entry.length > 3) {
                ViewPager tabs = launch(MyOrderActivity.class, started).findViewById(R.id.pager_order);
                assertEquals(entry[3], tabs.getCurrentItem());
            }
        }
    }

    @Test
    public void aGuestSeesNotLoggedInUntilALoginRedrawsTheHeader() {
        awaitGuest();
        MainActivity main = mainTab(4);
        assertEquals("未登录", text(main, R.id.tv_nickname));
        assertEquals("0张", text(main, R.id.tv_coupon_count));
        login();
        await(() -> "小鲜".equals(text(main, R.id.tv_nickname)));
        // Passing null logs the user out, and the header must return to the not-logged-in text.
        AccountManager.getInstance().updateUserState(null);
        await(() -> "未登录".equals(text(main, R.id.tv_nickname)));
    }
}
