package cn.selvolio.mall.module.mall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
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
import java.util.List;

/** Adding to the cart and opening the detail page from the goods lists (GoodsAdapter). */
public class GoodsAdapterTest extends AppTestBase {

    private static final String WARES = "https://wx.shop.example/home/waresDetail?goods_id=";

    @Test
    public void addFromCategoryRaisesServerCountAndBadge() {
        login();
        chooseShanghaiMerchant();
        MainActivity main = categoryTab();
        View root = main.getWindow().getDecorView();
        await(() -> shows(root, "红富士苹果"));
        TextView badge = (TextView) ((ViewGroup) main.findViewById(R.id.main_tabBar)).getChildAt(3).findViewById(R.id.tv_point);
        assertEquals(View.GONE, badge.getVisibility());

        row(root, "红富士苹果").findViewById(R.id.iv_add_cart).performClick();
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
        await(() -> server.cartCount(UID, "m1") == 3);
        awaitIdle();
        add.performClick();
        await(() -> "该商品库存只有3件".equals(ShadowToast.getTextOfLatestToast()));

        search(screen, "金针菇");
        View limited = addButton(screen, "金针菇");
        limited.performClick();
        limited.performClick();
        await(() -> server.cartCount(UID, "m1") == 5);
        awaitIdle();
        limited.performClick();
        await(() -> "该商品限购2件".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, server.cartCount(UID, "m1"));
    }

    @Test
    public void loggedOutAddGoesToLogin() {
        awaitGuest();
        chooseShanghaiMerchant();
        addButton(search("苹果"), "红富士苹果").performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowOpensDetailPageOfTheItem() {
        awaitGuest();
        chooseShanghaiMerchant();
        row(search("苹果").findViewById(R.id.recycler_search_list), "红富士苹果").performClick();
        Intent intent = nextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WARES + "g101&sku_id=s101&merchant_id=m1", loadedUrl(launch(GoodsDetailActivity.class, intent)));

        // By link: goods and sku only, at the current merchant.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class)
                .putExtra("goods_id", "g103").putExtra("sku_id", "s103");
        assertEquals(WARES + "g103&sku_id=s103&merchant_id=m1", loadedUrl(launch(GoodsDetailActivity.class, link)));
    }

    private static String loadedUrl(GoodsDetailActivity detail) {
        return shadowOf(all(detail.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0)).getLastLoadedUrl();
    }

    private static View addButton(GoodsSearchActivity screen, String name) {
        return row(screen.findViewById(R.id.recycler_search_list), name).findViewById(R.id.iv_add_cart);
    }

    /** The main screen on its category tab. */
    public static MainActivity categoryTab() {
        return launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1));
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
        await(() -> shows(list, word) || shows(list, "暂无数据"));
    }

    /** Lets a frame pass, then tells whether a shown text holds the given one. */
    public static boolean shows(View root, String text) {
        idleFor(50);
        return root != null && texts(root).contains(text);
    }

    /** The shown texts under the view, each in brackets. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView t : all(view, TextView.class, new ArrayList<TextView>())) {
            out.append('[').append(t.getText()).append(']');
        }
        return out.toString();
    }

    /** Drags a finger over the view from one height to another, as a swipe does. */
    public static void drag(View view, float fromY, float toY) {
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** The shown text view with exactly this text. */
    public static TextView text(View root, String text) {
        for (TextView t : all(root, TextView.class, new ArrayList<TextView>())) {
            if (text.equals(t.getText().toString())) {
                return t;
            }
        }
        throw new AssertionError(text + " is not shown");
    }

    /** The list row that shows the text. */
    public static View row(View root, String text) {
        View v = text(root, text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }
}
