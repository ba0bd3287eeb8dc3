/*
 * Checks the add-to-cart button and the row click of the goods lists, in the category tab and on
 * the search screen, against the server's cart counts and its stock and limit answers. The public
 * helpers search, shows, shownText and row find rows by the text they show. They stay public so
 * other tests can reach them.
 */
package cn.selvolio.mall.module.mall;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.module.main.MainActivity;
import cn.selvolio.mall.module.mall.search.GoodsSearchActivity;
import cn.selvolio.mall.module.user.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Adding to the cart and opening the detail page from the goods lists (GoodsAdapter). */
public class GoodsAdapterTest extends AppTestBase {

    /**
     * The detail page's URL up to the goods id; tests add the goods, sku and merchant ids.
     */
    private static final String WARES = "https://wx.shop.example/home/waresDetail?goods_id=";

    @Test
    public void addFromCategoryRaisesServerCountAndBadge() {
        login();
        chooseShanghaiMerchant();
        MainActivity main = mainTab(1);
        View root = main.getWindow().getDecorView();
        await(() -> shows(root, "红富士苹果"));
        TextView badge = (TextView) ((ViewGroup) main.findViewById(R.id.main_tabBar)).getChildAt(3).findViewById(R.id.tv_point);
        // An empty cart starts with the badge hidden.
        assertEquals(View.GONE, badge.getVisibility());

        row(root, "红富士苹果").findViewById(R.id.iv_add_cart).performClick();
        // One add raises the badge to 1 and the server's count for UID at m1 to 1.
        await(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        assertEquals(1, server.cartCount(UID, "m1"));
        assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stockAndLimitAnswersShowTheirMessage() {
        login();
        chooseShanghaiMerchant();
        GoodsSearchActivity screen = search("车厘子");
        View add = addButton(screen, "智利车厘子");
        add.performClick();
        add.performClick();
        add.performClick();
        // Three adds reach the cherries' stock of 3; waiting for the count and for idle makes sure
        // the fourth click is answered on its own.
        await(() -> server.cartCount(UID, "m1") == 3);
        awaitIdle();
        add.performClick();
        awaitToast("该商品库存只有3件");

        // Searches again on the same screen, so the cart keeps its 3 cherries.
        search(screen, "金针菇");
        View limited = addButton(screen, "金针菇");
        limited.performClick();
        limited.performClick();
        // The two limited adds bring the count to 3 + 2 = 5.
        await(() -> server.cartCount(UID, "m1") == 5);
        awaitIdle();
        limited.performClick();
        awaitToast("该商品限购2件");
        // The refused third add leaves the count at 5.
        assertEquals(5, server.cartCount(UID, "m1"));
    }

    @Test
    public void loggedOutAddGoesToLogin() {
        awaitGuest();
        chooseShanghaiMerchant();
        addButton(search("苹果"), "红富士苹果").performClick();
        // A guest's add sends them to login.
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowOpensDetailPageOfTheItem() {
        awaitGuest();
        chooseShanghaiMerchant();
        row(search("苹果").findViewById(R.id.recycler_search_list), "红富士苹果").performClick();
        Intent intent = nextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WARES + "g101&sku_id=s101&merchant_id=m1", loaded(launch(GoodsDetailActivity.class, intent)));

        // By link: goods and sku only, at the current merchant.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class)
                .putExtra("goods_id", "g103").putExtra("sku_id", "s103");
        // A link gives no merchant, so the URL takes the current one, m1.
        assertEquals(WARES + "g103&sku_id=s103&merchant_id=m1", loaded(launch(GoodsDetailActivity.class, link)));
    }

    private static View addButton(GoodsSearchActivity screen, String name) {
        return row(screen.findViewById(R.id.recycler_search_list), name).findViewById(R.id.iv_add_cart);
    }

    /** Opens the search screen and searches the word. */
    public static GoodsSearchActivity search(String word) {
        GoodsSearchActivity screen = launch(GoodsSearchActivity.class);
        search(screen, word);
        return screen;
    }

    /** Types the word and presses the keyboard's search key, then waits for the answer. */
    public static void search(GoodsSearchActivity screen, String word) {
        EditText input = (EditText) screen.findViewById(R.id.edit_search);
        input.setText(word);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View list = screen.findViewById(R.id.refresh_search_list);
        // The wait ends on either the word in the list or the no-data text, so a search with no
        // results doesn't hang.
        await(() -> shows(list, word) || shows(list, "暂无数据"));
    }

    /** Lets a frame pass, then tells whether a shown text holds the given one. */
    public static boolean shows(View root, String text) {
        // Moves the clock 50 ms first, so layout after the last answer has run before the texts
        // are read.
        idleFor(50);
        return root != null && texts(root).contains(text);
    }

    /** The shown text view with exactly this text. */
    public static TextView shownText(View root, String text) {
        // Collects the TextViews under root with all and returns the first whose text equals the
        // given one; a partial match is not enough.
        for (TextView t : all(root, TextView.class, new ArrayList<TextView>())) {
            if (text.equals(t.getText().toString())) {
                return t;
            }
        }
        // Fails the test rather than return null, so callers can chain findViewById.
        throw new AssertionError(text + " is not shown");
    }

    /** The list row that shows the text. */
    public static View row(View root, String text) {
        View v = shownText(root, text);
        // Climbs from the text to the view whose parent is the RecyclerView, which is the row
        // itself; the text must lie inside a list row.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
