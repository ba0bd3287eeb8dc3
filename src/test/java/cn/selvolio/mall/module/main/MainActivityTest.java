/*
 * Checks the main activity's shell around its tabs: title bar styling per tab, leaving with a
 * second back press, restoring a saved tab, the cart badge, and choosing a merchant from location
 * or a picked address. The location tests feed fixes straight into LocationManager and check which
 * merchant MallRepository ends up holding. Each test starts as a guest or by logging in and then
 * launches MainActivity. Server answers are awaited before texts, cookies or the merchant are
 * read.
 */
package cn.selvolio.mall.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.LocationManager;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.event.CartChangeEvent;
import cn.selvolio.mall.module.user.address.select.AddressSelectActivity;

import com.amap.api.location.AMapLocation;
import com.lantavan.common.presenter.ChainedCallback;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void tabsRestyleTheTitleBarAndDoubleBackExits() {
        awaitGuest();
        chooseShanghaiMerchant();
        MainActivity main = launch(MainActivity.class);
        View bar = main.findViewById(R.id.titlebar);
        ViewGroup tabs = main.findViewById(R.id.main_tabBar);
        String[] titles = {"首页", "分类", "发现", "购物车", "我的"};
        // Visits tabs 1 to 4 and ends on 0, so the home tab is checked after being left and then
        // shown again.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            tabs.getChildAt(i).performClick();
            idleFor(100);
            // Fragments are tagged by their tab titles.
            assertTrue(main.getSupportFragmentManager().findFragmentByTag(titles[i]).isVisible());
            View header = bar.findViewById(i == 0 ? R.id.tv_location_address : R.id.edit_search);
            // Tab 0 shows the location address and tab 1 the search box; the other tabs show
            // neither.
            assertEquals(i < 2, header != null && header.isShown());
            if (i >= 2) {
                // On tabs 2 to 4 the bar holds only the tab's title.
                assertEquals("[" + titles[i] + "]", texts(bar));
            }
            // Only tab 4 uses bc4 as the bar's colour; the other tabs use bc1.
            assertEquals(main.getResources().getColor(i == 4 ? R.color.bc4 : R.color.bc1),
                    ((ColorDrawable) bar.getBackground()).getColor());
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        // The first back press only shows a toast.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        idleFor(3500);
        main.dispatchKeyEvent(back);
        // 3500 ms later the window has run out, so this press counts as a first one again.
        assertFalse(main.isFinishing());
        idleFor(1000);
        main.dispatchKeyEvent(back);
        // This press comes 1000 ms after the last one, within the window, so the activity
        // finishes.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSavedTabThatNoLongerExistsRestoresTheDefaultTab() {
        awaitGuest();
        Bundle saved = new Bundle();
        // Home is not one of the fragment tags, which are the tab titles, so the saved state names
        // no tab and the first tab is shown.
        saved.putString("com.startsmake.template.currentTag", "Home");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("首页").isVisible());
    }

    @Test
    public void cartBadgeShowsTheCartCountAndFollowsCartChangeEvents() {
        login();
        chooseShanghaiMerchant();
        MallRepository.getInstance().addToCart("g101", "s101", new ChainedCallback<>());
        MallRepository.getInstance().addToCart("g102", "s102", new ChainedCallback<>());
        await(() -> server.cartCount(UID, "m1") == 2);
        MainActivity main = launch(MainActivity.class);
        // The badge sits in the fourth tab, the cart.
        TextView badge = ((ViewGroup) main.findViewById(R.id.main_tabBar)).getChildAt(3).findViewById(R.id.tv_point);
        await(() -> badge.isShown() && "2".equals(badge.getText().toString()));
        EventBus.getDefault().post(new CartChangeEvent(7));
        // A CartChangeEvent count is shown as is.
        assertEquals("7", badge.getText().toString());
        EventBus.getDefault().post(new CartChangeEvent(0));
        // A count of 0 hides the badge.
        assertFalse(badge.isShown());
        EventBus.getDefault().post(new CartChangeEvent(-1));
        // -1 brings back the server's count of 2, so it makes the activity load the count again.
        await(() -> badge.isShown() && "2".equals(badge.getText().toString()));
    }

    @Test
    public void aFailedFixOffersRetryAndTheFirstGoodFixSavesTheNearestMerchant() {
        awaitGuest();
        MainActivity main = launch(MainActivity.class);
        AMapLocation failed = new AMapLocation("gps");
        // A non-zero error code marks the fix as failed.
        failed.setErrorCode(12);
        LocationManager.getInstance().onLocationChanged(failed);
        assertTrue(texts(main.getWindow().getDecorView()).contains("定位失败"));
        locate(31.2304, 121.4737);
        await(() -> texts(main.getWindow().getDecorView()).contains("爆款推荐"));
        assertEquals("m1", MallRepository.getInstance().getMerchant().id);
        // Saving the merchant also writes a merchant_info cookie for the portal's domain.
        assertTrue(CookieManager.getInstance().getCookie("https://web.market-portal.example").contains("merchant_info"));
        assertEquals("人民广场", text(main, R.id.tv_location_address));
        // The failure notice is removed once a good fix arrives.
        assertFalse(texts(main.getWindow().getDecorView()).contains("定位失败"));
    }

    @Test
    public void aFixNearAnotherMerchantAsksBeforeSwitching() {
        awaitGuest();
        // A Hangzhou address makes m2 current before the activity starts.
        MallRepository.getInstance().selectAddress(address(null, 30.2619, 120.164));
        await(() -> "m2".equals(MallRepository.getInstance().getMerchant().id));
        MainActivity main = launch(MainActivity.class);
        await(() -> texts(main.getWindow().getDecorView()).contains("乳品烘焙"));
        locate(31.2304, 121.4737);
        await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您的位置发生改变，是否切换地址?"));
        // The fix near m1 only asks; the merchant stays m2 until the right button is clicked.
        assertEquals("m2", MallRepository.getInstance().getMerchant().id);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm_right).performClick();
        assertEquals("m1", MallRepository.getInstance().getMerchant().id);
        assertEquals("人民广场", text(main, R.id.tv_location_address));
        await(() -> texts(main.getWindow().getDecorView()).contains("坏果包赔"));
    }

    @Test
    public void anAddressPickedFromTheHeaderSwitchesTheMerchant() {
        awaitGuest();
        chooseShanghaiMerchant();
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.tv_location_address).performClick();
        // The header click starts AddressSelectActivity for a result, which is answered below with
        // a picked address.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddressSelectActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("address", address("龙翔桥", 30.2619, 120.164)));
        assertEquals("龙翔桥", text(main, R.id.tv_location_address));
        await(() -> texts(main.getWindow().getDecorView()).contains("乳品烘焙"));
        assertEquals("m2", MallRepository.getInstance().getMerchant().id);
        // m2's delivery icon is day_deliver.
        assertEquals(R.mipmap.day_deliver,
                shadowOf(((ImageView) main.findViewById(R.id.iv_deliver)).getDrawable()).getCreatedFromResId());
    }
}
