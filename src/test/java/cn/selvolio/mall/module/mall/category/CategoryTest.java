/*
 * Drives the category tab as a user would: it picks a merchant, finds the CategoryFragment among
 * the second main tab's fragments, and waits for category c1's first-level page and its goods
 * page. It then checks the category list, the subcategory tabs and the goods rows, and how clicks
 * and a pager drag move both the pager and the row flag. Selecting another address must reload the
 * list and pages and put the pager back on item 0. The helpers sub and page walk child fragment
 * managers by the ids in each fragment's arguments and return null until a match exists, so each
 * lookup is repeated inside await.
 */
package cn.selvolio.mall.module.mall.category;

import static cn.selvolio.mall.module.mall.GoodsAdapterTest.row;
import static cn.selvolio.mall.module.mall.GoodsAdapterTest.shows;
import static cn.selvolio.mall.module.mall.GoodsAdapterTest.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Category;

import org.junit.Test;

import java.util.ArrayList;

public class CategoryTest extends AppTestBase {

    @Test
    public void categoriesSubcategoriesAndGoodsFollowTheMerchant() {
        chooseShanghaiMerchant();
        CategoryFragment categories = null;
        // Keeps the last CategoryFragment met among the tab's fragments; the earlier value
        // survives every non-matching fragment.
        for (Fragment f : mainTab(1).getSupportFragmentManager().getFragments()) {
            categories = f instanceof CategoryFragment ? (CategoryFragment) f : categories;
        }
        // A final copy is needed because categories is reassigned in the loop, and the lambdas
        // given to await may only capture effectively final locals.
        final CategoryFragment shown = categories;
        await(() -> sub(shown, "c1") != null);
        View list = categories.getView().findViewById(R.id.recycler_category);
        ViewPager pager = (ViewPager) categories.getView().findViewById(R.id.pager_goods);
        final Fragment fruit = sub(shown, "c1");
        await(() -> shows(page(fruit, "c1"), "红富士苹果"));
        assertEquals("[水果][蔬菜][肉禽蛋]", texts(list));
        assertTrue(texts(fruit.getView()).startsWith("[全部][国产水果][进口水果]"));
        assertEquals(4, goodsCount(page(fruit, "c1")));
        assertEquals("[海南香蕉][约1kg/份][0.79元/100g][买一送一][￥7.9][￥9.9]", texts(row(page(fruit, "c1"), "海南香蕉")));
        assertEquals("[红富士苹果][约500g/份][2.58元/100g][￥12.9][￥15.9]", texts(row(page(fruit, "c1"), "红富士苹果")));

        // The click stays inside the same first-level fragment; its page c11 then holds two of the
        // four fruit goods.
        shownText(fruit.getView(), "国产水果").performClick();
        await(() -> shows(page(fruit, "c11"), "海南香蕉"));
        assertEquals(2, goodsCount(page(fruit, "c11")));

        // Clicking the third category row moves the goods pager to index 2 and the visible flag
        // onto that row.
        row(list, "肉禽蛋").performClick();
        assertEquals(2, pager.getCurrentItem());
        await(() -> shows(page(sub(shown, "c3"), "c3"), "精品五花肉"));
        assertEquals(View.VISIBLE, row(list, "肉禽蛋").findViewById(R.id.view_flag).getVisibility());
        assertEquals(View.GONE, row(list, "水果").findViewById(R.id.view_flag).getVisibility());

        // Swiping the pager down goes back one category and moves the highlight along.
        drag(pager, 10, pager.getHeight() - 10);
        assertEquals(1, pager.getCurrentItem());
        // The flag is read only after 500 ms of idling, so that the highlight update has time to
        // run.
        idleFor(500);
        assertEquals(View.VISIBLE, row(list, "蔬菜").findViewById(R.id.view_flag).getVisibility());

        // Another merchant (Hangzhou): the list and the pages are loaded again.
        MallRepository.getInstance().selectAddress(address(null, 30.2619, 120.164));
        // All three conditions are awaited together: the new list entry, a first-level fragment
        // for c4, and that fragment's goods page showing a grape item.
        await(() -> shows(list, "乳品烘焙") && sub(shown, "c4") != null && shows(page(sub(shown, "c4"), "c4"), "阳光玫瑰葡萄"));
        assertEquals("[水果][乳品烘焙]", texts(list));
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * For example, a page with four goods has an adapter count of five.
     */
    private static int goodsCount(View page) {
        // The category image is the list's header.
        return ((RecyclerView) page.findViewById(R.id.recycler_goods)).getAdapter().getItemCount() - 1;
    }

    /** The SubCategoryFragment of the first-level category. */
    private static Fragment sub(CategoryFragment parent, String id) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            // Matches on the Category serialized under "category" and skips fragments that have no
            // arguments.
            if (f.getArguments() != null && ((Category) f.getArguments().getSerializable("category")).id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** The view of the GoodsListFragment of the category id. */
    private static View page(Fragment sub, String id) {
        // A null sub gives an empty loop and so a null result, which lets callers chain sub and
        // page inside await before the fragments exist.
        for (Fragment f : sub == null ? new ArrayList<Fragment>() : sub.getChildFragmentManager().getFragments()) {
            if (id.equals(f.getArguments().getString("id"))) {
                return f.getView();
            }
        }
        return null;
    }
}
