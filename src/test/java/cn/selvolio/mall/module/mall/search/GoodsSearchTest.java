/*
 * Runs the goods search screen as a guest with a chosen merchant. Hot words and history words
 * start searches, results highlight the matched text, more results load on pull-up, and the stored
 * history is capped, reordered and cleared. The first test sets a search page size of one so that
 * even a one-character query has a second page. The second test stores twenty history words
 * through PrefUtil under key_search_history before launching, and the screen shows them on start.
 */
package cn.selvolio.mall.module.mall.search;

import static cn.selvolio.mall.module.mall.GoodsAdapterTest.search;
import static cn.selvolio.mall.module.mall.GoodsAdapterTest.shows;
import static cn.selvolio.mall.module.mall.GoodsAdapterTest.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;

import com.lantavan.common.util.PrefUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoodsSearchTest extends AppTestBase {

    @Test
    public void searchFindsNamesHighlightsRecordsAndPagesOn() {
        awaitGuest();
        chooseShanghaiMerchant();
        // With one result per page, a query first shows a single item, and a second match appears
        // only after a pull-up.
        server.setSearchPageSize(1);
        GoodsSearchActivity screen = launch(GoodsSearchActivity.class);
        View hot = screen.findViewById(R.id.layout_hot);
        await(() -> shows(hot, "五花肉"));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_history).getVisibility());

        // A hot word searches itself.
        ((View) shownText(hot, "鸡蛋").getParent()).performClick();
        View list = screen.findViewById(R.id.refresh_search_list);
        await(() -> shows(list, "散养土鸡蛋"));
        assertEquals(View.GONE, hot.getVisibility());
        Spanned name = (Spanned) shownText(list, "散养土鸡蛋").getText();
        // The span covers characters 3 to 5 of the goods name: the two characters of the searched
        // hot word, at indexes 3 and 4.
        ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(3, name.getSpanStart(span));
        assertEquals(5, name.getSpanEnd(span));

        search(screen, "鸡");
        // History is newest first, and the earlier hot-word search counts as a record too.
        assertEquals(Arrays.asList("鸡", "鸡蛋"), MallRepository.getInstance().getSearchHistory());
        assertTrue(texts(list).contains("散养土鸡蛋"));
        assertFalse(texts(list).contains("三黄鸡"));
        // Pulled up past the footer, the list loads the next page.
        drag(list, list.getHeight() - 10, list.getHeight() - 610);
        await(() -> shows(list, "三黄鸡"));
        assertTrue(texts(list).contains("散养土鸡蛋"));

        // Clearing the input brings back the history and the hot words.
        ((EditText) screen.findViewById(R.id.edit_search)).setText("");
        // Empty input hides the result list, and the history shows both words again.
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(shows(screen.findViewById(R.id.layout_history), "[鸡][鸡蛋]"));
    }

    @Test
    public void historyKeepsTwentyNewestFirstAndClearsAndNoMatchShowsEmptyState() {
        awaitGuest();
        chooseShanghaiMerchant();
        List<String> words = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            words.add("w" + i);
        }
        // Twenty words, w1 to w20, fill the history before any search.
        PrefUtil.putList(BaseApp.getContext(), "key_search_history", words);
        GoodsSearchActivity screen = launch(GoodsSearchActivity.class);
        View history = screen.findViewById(R.id.layout_history);
        assertTrue(shows(history, "[w1][w2]"));

        // A history word searches itself; it matches nothing.
        ((View) shownText(history, "w5").getParent()).performClick();
        // With no match, the empty-state text shows in the refresh layout while the recycler is
        // hidden.
        await(() -> shows(screen.findViewById(R.id.refresh_search_list), "暂无数据"));
        assertEquals(View.GONE, screen.findViewById(R.id.recycler_search_list).getVisibility());
        assertEquals("w5", MallRepository.getInstance().getSearchHistory().get(0));
        search(screen, "苹果");
        List<String> kept = MallRepository.getInstance().getSearchHistory();
        assertEquals(20, kept.size());
        // The clicked w5 moves to the front rather than appearing twice. After 苹果 is searched the
        // list is 苹果, w5, w1, then w2 to w4 and w6 to w19, which is twenty entries, so w20 is
        // dropped.
        assertEquals(Arrays.asList("苹果", "w5", "w1"), kept.subList(0, 3));
        assertFalse(kept.contains("w20"));

        ((EditText) screen.findViewById(R.id.edit_search)).setText("");
        // Clearing asks for confirmation first; the right-hand button empties the stored list and
        // hides the history layout.
        screen.findViewById(R.id.iv_delete_history).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_right).performClick();
        assertEquals(View.GONE, history.getVisibility());
        assertTrue(MallRepository.getInstance().getSearchHistory().isEmpty());
    }
}
