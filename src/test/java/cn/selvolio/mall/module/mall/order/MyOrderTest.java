/*
 * Exercises the orders screen against one logged-in user's seeded orders. The screen has four
 * pager tabs, each listing orders of one status, with row buttons, paging, a status menu for the
 * fourth tab, cancel and pay actions, and links to web pages. open logs in and launches
 * MyOrderActivity with an optional status extra, and page finds a tab's OrderListFragment by its
 * pager tag. shown returns either the rows' status labels or, when the refresh layout is hidden,
 * the page's whole text. awaitShown polls shown until it matches, and each test waits on it before
 * touching rows.
 */
package cn.selvolio.mall.module.mall.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AddressRepository;
import cn.selvolio.mall.module.WebViewActivity;

import com.lantavan.common.presenter.ChainedCallback;
import com.tencent.mm.opensdk.openapi.WXPay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Arrays;
import java.util.List;

/**
 * My orders on the stand-in's seed orders of u1001: NOTPAY o1006 (newest) and o1001, PAID o1002,
 * DISTRIBUTION o1003, COMPLETE o1004, CANCEL o1005.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class MyOrderTest extends AppTestBase {

    private MyOrderActivity open(String status) {
        login();
        // status picks the starting tab: null leaves the pager on position 0, as the first test
        // asserts, PAID gives 0 and NOTPAY gives 2.
        return launch(MyOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyOrderActivity.class).putExtra("status", status));
    }

    /** My orders opened on the unpaid tab, once it shows both unpaid orders. */
    private OrderListFragment unpaidPage() {
        // Position 2 is the unpaid tab; it is returned only after both unpaid orders show there.
        OrderListFragment unpaid = page(open("NOTPAY"), 2);
        awaitShown(unpaid, "待支付", "待支付");
        return unpaid;
    }

    private static OrderListFragment page(MyOrderActivity activity, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pagerId>:<position>", so this
        // finds only pages the pager has already created.
        return (OrderListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_order + ":" + position);
    }

    /** The status labels of the rows the page shows, or its notice text when the list is hidden. */
    private static List<String> shown(OrderListFragment page) {
        // A short idle lets pending layout and callbacks run before the views are read.
        idleFor(50);
        if (page.getView().findViewById(R.id.refresh_order).getVisibility() != View.VISIBLE) {
            // The hidden case yields a one-element list of bracketed text, such as the no-orders
            // notice checked in the menu test.
            return Collections.singletonList(texts(page.getView()));
        }
        return rowTexts(page.getView().findViewById(R.id.recycler_order), R.id.tv_order_status);
    }

    private static View row(OrderListFragment page, int index) {
        // getChildAt counts laid-out child views, so index 0 is the first item only while the list
        // is unscrolled.
        return ((RecyclerView) page.getView().findViewById(R.id.recycler_order)).getChildAt(index);
    }

    private static void awaitShown(final OrderListFragment page, String... expected) {
        final List<String> want = Arrays.asList(expected);
        // The comparison is between lists, so both order and count matter: one unpaid row does not
        // match two.
        await(() -> want.equals(shown(page)));
    }

    @Test
    public void eachTabListsTheOrdersOfItsStatusWithTheirActions() {
        MyOrderActivity activity = open(null);
        ViewPager pager = activity.findViewById(R.id.pager_order);
        assertEquals(0, pager.getCurrentItem());
        String[][] labels = {{"待收货"}, {"配送中"}, {"待支付", "待支付"}, {"已收货"}};
        // Visible buttons of the first row: cancel, pay, refund.
        String[] buttons = {"--R", "---", "CP-", "---"};
        for (int position = 0; position < 4; position++) {
            pager.setCurrentItem(position, false);
            awaitShown(page(activity, position), labels[position]);
            View first = row(page(activity, position), 0);
            assertEquals(buttons[position], (visible(first, R.id.btn_cancel) ? "C" : "-")
                    + (visible(first, R.id.btn_pay) ? "P" : "-") + (visible(first, R.id.btn_refund) ? "R" : "-"));
        }
        // Row 1 is o1001, the older unpaid order. Two items at 12.9 and one at 3.9 make 29.7,
        // while the paid total reads 34.7, 5.0 more.
        assertEquals("[鲜选生活·人民广场店][待支付][红富士苹果][￥12.9][x2][上海青][￥3.9][x1][实付：][￥34.7][取消订单][去支付]",
                texts(row(page(activity, 2), 1)));
    }

    private static boolean visible(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pullingDownReloadsAndPullingUpLoadsTheNextPage() {
        MyOrderActivity activity = open(null);
        ((ViewPager) activity.findViewById(R.id.pager_order)).setCurrentItem(3, false);
        OrderListFragment complete = page(activity, 3);
        awaitShown(complete, "已收货");
        final RecyclerView recycler = complete.getView().findViewById(R.id.recycler_order);
        View refresh = complete.getView().findViewById(R.id.refresh_order);
        float middle = refresh.getHeight() / 2f;
        // With o1004 plus eleven copies, the reload shows 10 rows and the next page brings the
        // count to 12, a page of ten followed by one of two.
        server.copyOrder("o1004", 11);
        // A downward drag from the middle pulls to refresh; the later upward drag pulls up for
        // more.
        drag(refresh, middle, middle + 400);
        await(() -> recycler.getAdapter().getItemCount() == 10);
        // The list is first scrolled to its last loaded row so that the upward pull happens at the
        // list's end.
        recycler.scrollToPosition(9);
        idleFor(50);
        drag(refresh, middle, middle - 400);
        await(() -> recycler.getAdapter().getItemCount() == 12);
    }

    @Test
    public void menuSwitchesTheFourthTabsStatusAlsoAfterARecreation() {
        login();
        // A controller is used instead of launch so that the same activity can be recreated later
        // in the test.
        ActivityController<MyOrderActivity> controller = Robolectric.buildActivity(MyOrderActivity.class).setup();
        MyOrderActivity activity = controller.get();
        activity.findViewById(R.id.tab_more).performClick();
        // tv_status4 in the menu dialog switches the pager to the fourth tab, tagged 3, and sets
        // that tab to the cancelled status.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_status4).performClick();
        ViewPager pager = activity.findViewById(R.id.pager_order);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("已取消", ((TextView) activity.findViewById(R.id.tab_order).findViewWithTag(3)).getText().toString());
        awaitShown(page(activity, 3), "已取消");

        activity.findViewById(R.id.tab_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_status3).performClick();
        assertEquals("拒绝退款", ((TextView) activity.findViewById(R.id.tab_order).findViewWithTag(3)).getText().toString());
        // tv_status3 picks a status with no seeded orders, so the list is hidden and the notice
        // text is shown.
        awaitShown(page(activity, 3), "[暂无相关订单]");

        // Recreated, as on a rotation: the fragment manager restores the fourth tab's page.
        activity = controller.recreate().get();
        // Views are looked up again on the new instance. Choosing tv_status4 must bring the
        // restored page from the no-orders notice back to the cancelled order.
        activity.findViewById(R.id.tab_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_status4).performClick();
        awaitShown(page(activity, 3), "已取消");
    }

    @Test
    public void cancellingAnUnpaidOrderAfterTheConfirmMovesItToCancelAndReloads() {
        OrderListFragment unpaid = unpaidPage();
        // Row 0 is o1006, the newest. The click only opens a confirm dialog, so the status stays
        // NOTPAY until the right-hand button is pressed.
        row(unpaid, 0).findViewById(R.id.btn_cancel).performClick();
        assertEquals("NOTPAY", server.orderStatus("o1006"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_right).performClick();
        // After the reload only o1001 remains unpaid.
        awaitShown(unpaid, "待支付");
        assertEquals("CANCEL", server.orderStatus("o1006"));
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payingLeftUnpaidKeepsTheOrderUnpaidAndSaysSo() {
        OrderListFragment unpaid = unpaidPage();
        // With no paid result preset on WXPay, paying o1001 ends unpaid and the order keeps its
        // status.
        row(unpaid, 1).findViewById(R.id.btn_pay).performClick();
        awaitToast("支付已取消");
        assertEquals("NOTPAY", server.orderStatus("o1001"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("待支付", "待支付"), shown(unpaid));

        // Cancelled meanwhile on another device: the server refuses to pay it, and the screen says so.
        AddressRepository.getInstance().cancelOrder("o1006", new ChainedCallback());
        awaitToast("订单已取消");
        // Row 0 still shows o1006, and paying it now brings the server's refusal as a toast, with
        // no dialog left open.
        row(unpaid, 0).findViewById(R.id.btn_pay).performClick();
        awaitToast("该订单不是待支付状态");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void payingWithWechatPaysTheOrderAndReloadsTheLists() {
        OrderListFragment unpaid = unpaidPage();
        // Makes the next WeChat payment report success, so o1001 turns PAID while o1006 stays
        // NOTPAY.
        WXPay.setNextResultPaidForTest(true);
        row(unpaid, 1).findViewById(R.id.btn_pay).performClick();
        awaitShown(unpaid, "待支付");
        assertEquals("PAID", server.orderStatus("o1001"));
        assertEquals("NOTPAY", server.orderStatus("o1006"));
        MyOrderActivity activity = (MyOrderActivity) unpaid.getActivity();
        ((ViewPager) activity.findViewById(R.id.pager_order)).setCurrentItem(0, false);
        // The newly paid o1001 joins o1002 on tab 0, which then lists two rows.
        awaitShown(page(activity, 0), "待收货", "待收货");
    }

    @Test
    public void rowAndRefundOpenTheOrdersWebPages() {
        MyOrderActivity activity = open("PAID");
        OrderListFragment paid = page(activity, 0);
        awaitShown(paid, "待收货");
        // A row click opens WebViewActivity on the order's detail page with need_check_login set;
        // the refund button opens the refund page for the same id.
        row(paid, 0).performClick();
        Intent details = nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("https://wx.shop.example/home/hmall/order/details?id=o1002", details.getStringExtra("url"));
        assertTrue(details.getBooleanExtra("need_check_login", false));
        row(paid, 0).findViewById(R.id.btn_refund).performClick();
        assertEquals("https://wx.shop.example/home/hmall/order/refund?id=o1002", nextStartedActivity().getStringExtra("url"));
    }
}
