/*
 * Checks the cart, run as CartListActivity and as the main screen's tab 3, against the server's
 * cart for user UID at merchant m1: its grouping, totals, selection, count changes, stock and
 * limit answers, settling and reloads. Most tests call fill, which logs in, picks the Shanghai
 * store and adds (goods, sku) pairs one at a time, then open, which waits for rows. Waits go
 * through until, which moves the main looper on 20 ms each poll so RecyclerView rows get laid out.
 * Texts are read with shown, which returns null for views that are hidden as well as missing.
 */
package cn.selvolio.mall.module.mall.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.CartCount;
import cn.selvolio.mall.entity.CartItem;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.entity.SettleInfo;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.module.WebViewActivity;
import cn.selvolio.mall.module.main.MainActivity;
import cn.selvolio.mall.module.mall.GoodsDetailActivity;
import cn.selvolio.mall.module.user.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.lantavan.common.presenter.ChainedCallback;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The cart (CartFragment in CartListActivity and in the main screen's tab 3) against the stand-in. */
@Config(qualifiers = "w360dp-h1400dp")
public class CartTest extends AppTestBase {

    @Test
    public void cartShowsTheServersItemsGroupedWithTheTotal() {
        // One apple, one spinach and two Shanghai greens; goods id g105 is listed twice, so it
        // shows as one row with count 2.
        fill("g101", "s101", "g106", "s106", "g105", "s105", "g105", "s105");
        // A stock of 0 for the spinach moves it to the invalid group.
        server.setStock("s106", 0);
        CartListActivity cart = open();

        assertEquals("小时达", shown(cart, R.id.cb_all_header));
        assertEquals("实付满￥39元免配送费", shown(cart, R.id.tv_header_notice));
        assertEquals("红富士苹果", shown(list(cart).getChildAt(0), R.id.tv_goods_name));
        View coupon = list(cart).getChildAt(1);
        assertEquals("上海青", shown(coupon, R.id.tv_goods_name));
        assertEquals("2", shown(coupon, R.id.tv_count));
        assertEquals("—— 部分商品不可使用优惠券 ——", shown(coupon, R.id.tv_header_notice));
        View soldOut = list(cart).getChildAt(2);
        assertEquals("菠菜", shown(soldOut, R.id.tv_goods_name));
        assertEquals("已售罄", shown(soldOut, R.id.tv_limit));
        // Sold-out rows have no checkbox and can't be selected.
        assertEquals(View.INVISIBLE, soldOut.findViewById(R.id.cb_goods).getVisibility());
        assertEquals("—— 因配送范围、库存等原因失效的商品 ——", shown(soldOut, R.id.tv_header_notice));
        // 12.90 + the second half price of 3.90 twice; the sold-out spinach is left out.
        assertEquals("合计：￥18.75", shown(cart, R.id.tv_total_price));
    }

    @Test
    public void selectionSetsTheTotalAndTheSettleButton() {
        fill("g101", "s101", "g105", "s105", "g105", "s105", "g105", "s105");
        CartListActivity cart = open();
        // Every item starts selected, so the footer's select-all click clears them all and the
        // total falls to 0.
        cart.findViewById(R.id.cb_all_footer).performClick();
        assertEquals("合计：￥0", shown(cart, R.id.tv_total_price));
        assertFalse(cart.findViewById(R.id.tv_submit).isEnabled());
        // The header box unchecks along with the footer box.
        assertFalse(((android.widget.CheckBox) cart.findViewById(R.id.cb_all_header)).isChecked());

        row(cart, "上海青").findViewById(R.id.cb_goods).performClick();
        // Three at 3.90 with every second one at half price.
        assertEquals("合计：￥9.75", shown(cart, R.id.tv_total_price));
        assertTrue(cart.findViewById(R.id.tv_submit).isEnabled());

        cart.findViewById(R.id.cb_all_header).performClick();
        // Select-all in the header brings the apple back too: 12.90 + 9.75 = 22.65.
        assertEquals("合计：￥22.65", shown(cart, R.id.tv_total_price));
    }

    @Test
    public void plusAndMinusChangeTheServersCountAndZeroDeletesAfterAConfirm() {
        fill("g101", "s101", "g105", "s105");
        final CartListActivity cart = open();
        row(cart, "上海青").findViewById(R.id.iv_add_goods).performClick();
        // Plus takes the greens to 2 and the server's count to 3, with the apple.
        until(() -> server.cartCount(UID, "m1") == 3 && "2".equals(shown(row(cart, "上海青"), R.id.tv_count)));
        // 12.90 + 3.90 + 1.95, the second greens at half price.
        assertEquals("合计：￥18.75", shown(cart, R.id.tv_total_price));

        row(cart, "上海青").findViewById(R.id.iv_minus_goods).performClick();
        until(() -> server.cartCount(UID, "m1") == 2 && "1".equals(shown(row(cart, "上海青"), R.id.tv_count)));
        // At a count of 1, minus asks before it deletes instead of setting 0.
        row(cart, "上海青").findViewById(R.id.iv_minus_goods).performClick();
        confirm("确定删除该商品么?");
        until(() -> server.cartCount(UID, "m1") == 1 && list(cart).getChildCount() == 1);
        assertEquals("红富士苹果", shown(list(cart).getChildAt(0), R.id.tv_goods_name));

        // The delete link asks the same question.
        row(cart, "红富士苹果").findViewById(R.id.tv_delete).performClick();
        confirm("确定删除该商品么?");
        // Deleting the last line shows the empty-cart notice.
        until(() -> "您的购物车是空的哦~".equals(shown(cart, R.id.text_notice_tip)));
        assertEquals(0, server.cartCount(UID, "m1"));
    }

    @Test
    public void stockAnswerAsksToLowerTheCountAndLimitAnswerToasts() {
        fill("g103", "s103", "g103", "s103", "g103", "s103", "g110", "s110", "g110", "s110");
        // The cherries' stock drops below the 3 already in the cart, so the cherry row shows a
        // stock warning.
        server.setStock("s103", 2);
        final CartListActivity low = open();
        until(() -> "库存不足".equals(shown(row(low, "智利车厘子"), R.id.tv_limit)));
        row(low, "智利车厘子").findViewById(R.id.iv_add_goods).performClick();
        // The stock answer offers to lower the count to the 2 left; confirming sets the count to
        // 2, so 2 + 2 enoki = 4.
        confirm("该商品库存还有2件,是否修改至2件");
        until(() -> "2".equals(shown(row(low, "智利车厘子"), R.id.tv_count)));
        assertEquals(4, server.cartCount(UID, "m1"));
        // Once the count fits the stock, the warning is hidden.
        assertEquals(View.INVISIBLE, row(low, "智利车厘子").findViewById(R.id.tv_limit).getVisibility());

        // At the limit the answer's available count is the count already set: a toast, no dialog.
        row(low, "金针菇").findViewById(R.id.iv_add_goods).performClick();
        awaitToast("该商品限购2件");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
        assertEquals("2", shown(row(low, "金针菇"), R.id.tv_count));
        assertEquals(4, server.cartCount(UID, "m1"));
    }

    @Test
    public void settleSetsTheSelectedCartCookieAndOpensTheSettlePage() {
        fill("g101", "s101", "g105", "s105");
        CartListActivity cart = open();
        // Clicking the greens' box unselects it, since every item starts selected, so only the
        // apple is settled.
        row(cart, "上海青").findViewById(R.id.cb_goods).performClick();
        cart.findViewById(R.id.tv_submit).performClick();

        Intent started = nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://web.market-portal.example/home/hmall/settle", started.getStringExtra("url"));
        String selected = null;
        // The cookie header is split on "; ", and the value after selected_cart= is the JSON of
        // the selected lines.
        for (String cookie : CookieManager.getInstance().getCookie("https://web.market-portal.example").split("; ")) {
            if (cookie.startsWith("selected_cart=")) {
                selected = cookie.substring("selected_cart=".length());
            }
        }
        SettleInfo info = JSON.parseObject(selected, SettleInfo.class);
        assertEquals(1, info.merchant_merchandises.size());
        CartItem apple = info.merchant_merchandises.get(0);
        assertEquals("s101", apple.sku_id);
        // The line id matches the server's cart line, not only the sku.
        assertEquals(serverCart().getList().get(0).id, apple.id);
    }

    @Test
    public void plusOnALineDeletedElsewhereToastsTheRefusal() {
        fill("g101", "s101");
        CartListActivity cart = open();
        // Sets the only line's count to 0 through the repository, leaving the shown cart stale.
        MallRepository.getInstance().updateCartCount(serverCart().getList().get(0).id, 0, new ChainedCallback());
        awaitIdle();
        row(cart, "红富士苹果").findViewById(R.id.iv_add_goods).performClick();
        awaitToast("购物车中没有该商品");
    }

    @Test
    public void anItemOpensItsGoodsDetail() {
        fill("g101", "s101");
        CartListActivity cart = open();
        row(cart, "红富士苹果").performClick();
        Intent started = nextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://wx.shop.example/home/waresDetail?goods_id=g101&sku_id=s101&merchant_id=m1",
                started.getStringExtra("url"));
    }

    @Test
    public void cartTabReloadsOnLoginCartChangeMerchantChangeAndLogout() {
        // Unlike most tests here, this one starts as a guest on the main activity's cart tab.
        grantPermissions();
        awaitGuest();
        chooseShanghaiMerchant();
        final MainActivity main = mainTab(3);
        until(() -> "您还没有登录哦~".equals(shown(main, R.id.text_notice_tip)));
        main.findViewById(R.id.btn_notice).performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        login();
        until(() -> "您的购物车是空的哦~".equals(shown(main, R.id.text_notice_tip)));
        add("g101", "s101");
        until(() -> list(main).getChildCount() == 1 && shown(main, R.id.text_notice_tip) == null);
        // The badge in the fourth tab follows the one added line.
        assertEquals("1", shown(((android.view.ViewGroup) main.findViewById(R.id.main_tabBar)).getChildAt(3), R.id.tv_point));

        MallRepository.getInstance().selectAddress(address(null, 30.2619, 120.164));
        // Hangzhou's store has nothing in this cart; the hidden header already names its delivery.
        until(() -> "您的购物车是空的哦~".equals(shown(main, R.id.text_notice_tip)));
        // The header is hidden on an empty cart, so it is read with text, which doesn't check
        // shown.
        assertEquals("当日达", text(main, R.id.cb_all_header));

        AccountManager.getInstance().logout(new ChainedCallback<User>());
        until(() -> "您还没有登录哦~".equals(shown(main, R.id.text_notice_tip)));
    }

    /** Logs in, makes the Shanghai store current and adds the (goods id, sku id) pairs. */
    private static void fill(String... goodsAndSkus) {
        grantPermissions();
        login();
        chooseShanghaiMerchant();
        // Arguments come in (goods, sku) pairs; an odd count throws on the last goods id.
        for (int i = 0; i < goodsAndSkus.length; i += 2) {
            add(goodsAndSkus[i], goodsAndSkus[i + 1]);
        }
    }

    private static CartListActivity open() {
        final CartListActivity cart = launch(CartListActivity.class);
        // Waits for at least one row, so an empty cart would not return here.
        until(() -> list(cart).getChildCount() > 0);
        return cart;
    }

    private static void add(String goods, String sku) {
        // A one-slot array gives the callback somewhere to write that the lambda below can read;
        // only onSuccess fills it, so the wait ends on a successful answer.
        final CartCount[] answer = new CartCount[1];
        MallRepository.getInstance().addToCart(goods, sku, new ChainedCallback<CartCount>() {
            @Override
            public void onSuccess(CartCount count) {
                answer[0] = count;
            }
        });
        await(() -> answer[0] != null);
    }

    /** The cart as the server holds it. */
    private static Resp.CartListResponse serverCart() {
        // Same pattern as add, for the repository's cart list.
        final Resp.CartListResponse[] held = new Resp.CartListResponse[1];
        MallRepository.getInstance().loadCart(new ChainedCallback<Resp.CartListResponse>() {
            @Override
            public void onSuccess(Resp.CartListResponse response) {
                held[0] = response;
            }
        });
        await(() -> held[0] != null);
        return held[0];
    }

    /** Clicks the confirm button of the dialog that shows the message. */
    private static void confirm(final String message) {
        until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A closed latest dialog counts as none; contentEquals compares the CharSequence as
            // given, spans included.
            TextView shown = dialog == null || !dialog.isShowing() ? null
                    : (TextView) dialog.findViewById(com.lantavan.common.R.id.tv_confirm_msg);
            return shown != null && message.contentEquals(shown.getText());
        });
        // Clicks the right button of the same latest dialog the wait found.
        ShadowDialog.getLatestDialog().findViewById(com.lantavan.common.R.id.btn_confirm_right).performClick();
    }

    /** Like await, with the main looper's clock moving on so layout passes run. */
    private static void until(final Callable<Boolean> condition) {
        await(() -> {
            // Moves the clock on 20 ms before each check so posted layout and callbacks run
            // between polls.
            idleFor(20);
            return condition.call();
        });
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_cart);
    }

    private static View row(Activity activity, String name) {
        RecyclerView list = list(activity);
        // Only rows that are laid out are searched; a row scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(shown(list.getChildAt(i), R.id.tv_goods_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A text of the cart fragment's own views (header, footer, login or empty prompt). */
    private static String shown(Activity activity, int id) {
        // The recycler's parent holds the header, footer and notices, so an id is looked up there
        // rather than in the whole activity.
        return shown((View) list(activity).getParent(), id);
    }

    private static String shown(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Null for a missing view and for one that is not shown, so tests can check a notice is
        // gone with null.
        return view == null || !view.isShown() ? null : view.getText().toString();
    }
}
