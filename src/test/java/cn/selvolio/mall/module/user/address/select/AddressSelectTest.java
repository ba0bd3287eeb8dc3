/*
 * Drives the address select screen under Robolectric on a 360x720 dp screen, against the base
 * class's server and the MallRepository singleton. Each test launches the screen and feeds it
 * location fixes or typed keywords. It then lets the clock run with idleFor, or polls with await,
 * and reads texts, list titles, visibilities and the result intent. Choosing a row must both
 * return the Address under the "address" extra and store it as the repository's location address.
 * The last test calls the repository directly to show that areas come from a cache once loaded,
 * even with the server stopped.
 */
package cn.selvolio.mall.module.user.address.select;

import static cn.selvolio.mall.module.user.address.AddressTest.row;
import static cn.selvolio.mall.module.user.address.AddressTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.entity.Area;

import com.lantavan.common.presenter.ChainedCallback;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The place screen: current location, my addresses, the city picker and the keyword search. */
@Config(qualifiers = "w360dp-h720dp")
public class AddressSelectTest extends AppTestBase {

    /**
     * Side bar alphabet in screen order: 22 letters, without I, O, U and V. touch assumes the bar
     * splits its height evenly among exactly these letters, so a bar with other letters or another
     * order would make touches land on the wrong one.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L",
            "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z"};

    @Test
    public void chooseOneOfMyAddressesAfterRelocating() {
        login();
        AddressSelectActivity select = launch(AddressSelectActivity.class);
        assertEquals("我的地址", text(select, R.id.tv_my_address_title));
        // The my-address list loads on its own, so the test polls until both titles show in this
        // order.
        await(() -> titles(select, R.id.recycler_my_address).equals(Arrays.asList("人民广场", "来福士广场")));
        // The assertions below expect a fix at these coordinates to name 上海市, and the 100 ms idle
        // lets the screen apply it first.
        locate(31.2304, 121.4737);
        idleFor(100);
        assertEquals("上海市", text(select, R.id.tv_current_address_name));
        // The current-address card shows a place title of its own, separate from the city name
        // above it.
        assertEquals("人民广场", text(select.findViewById(R.id.item_current_address), R.id.tv_address_title));

        // Relocating clears the city to 定位中 and shows a dialog; only the next fix fills the name
        // in and closes the dialog again.
        select.findViewById(R.id.tv_relocation).performClick();
        assertEquals("定位中", text(select, R.id.tv_current_address_name));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        locate(31.2304, 121.4737);
        idleFor(100);
        assertEquals("上海市", text(select, R.id.tv_current_address_name));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Tapping a row does two things checked below: the result intent carries the Address under
        // "address", and the repository keeps it as the location address.
        row(select, R.id.recycler_my_address, "来福士广场").performClick();
        Address chosen = (Address) shadowOf(select).getResultIntent().getSerializableExtra("address");
        assertEquals("a2", chosen.id);
        assertEquals("a2", MallRepository.getInstance().getLocationAddress().id);
    }

    @Test
    public void myAddressesThatFailToLoadShowTheErrorInTheirOwnList() {
        login();
        // The server is stopped before launch, so the my-address request fails, and the error text
        // must appear inside refresh_address_list rather than anywhere else on the screen.
        server.stop();
        AddressSelectActivity select = launch(AddressSelectActivity.class);
        await(() -> withText(select.findViewById(R.id.refresh_address_list), "服务器无响应，请稍后再试") != null);
    }

    @Test
    public void keywordSearchListsThePlacesOfTheChosenCity() {
        awaitGuest();
        AddressSelectActivity select = launch(AddressSelectActivity.class);
        locate(31.2304, 121.4737);
        // While keywords are typed the current-address block is hidden; clearing them below shows
        // it again.
        search(select, "广场");
        await(() -> titles(select, R.id.recycler_search_list).equals(Arrays.asList("人民广场", "来福士广场")));
        assertEquals(View.GONE, select.findViewById(R.id.layout_current_address).getVisibility());

        search(select, "");
        assertEquals(View.VISIBLE, select.findViewById(R.id.layout_current_address).getVisibility());
        openCityPicker(select);
        RecyclerView areas = select.findViewById(R.id.recycler_area);
        // Only the row named 杭州 is clicked, and only rows already laid out are children, so that
        // name must be in view on this screen.
        for (int i = 0; i < areas.getChildCount(); i++) {
            if ("杭州".equals(text(areas.getChildAt(i), R.id.tv_area_name))) {
                areas.getChildAt(i).performClick();
            }
        }
        idleFor(100);
        assertEquals("杭州", text(select, R.id.tv_current_address_name));
        // Picking a city sets the shown name and closes the picker list.
        assertFalse(areas.isShown());

        // The same keywords now give only 西湖文化广场, so the search follows the picked city.
        search(select, "广场");
        await(() -> titles(select, R.id.recycler_search_list).equals(Arrays.asList("西湖文化广场")));
        row(select, R.id.recycler_search_list, "西湖文化广场").performClick();
        Address chosen = (Address) shadowOf(select).getResultIntent().getSerializableExtra("address");
        // The chosen result's area code, full address and latitude (within 1e-6) come from the
        // tapped search row.
        assertEquals("0571", chosen.area_code);
        assertEquals("浙江省杭州市中山北路", chosen.address);
        assertEquals(30.2786, chosen.latitude, 1e-6);
    }

    /**
     * A shorter 480 dp screen, so the area list cannot show every row and jumping to a letter must
     * scroll.
     */
    @Test
    @Config(qualifiers = "w360dp-h480dp")
    public void cityPickerJumpsToALetter() {
        AddressSelectActivity select = launch(AddressSelectActivity.class);
        openCityPicker(select);
        RecyclerView areas = select.findViewById(R.id.recycler_area);
        LinearLayoutManager layout = (LinearLayoutManager) areas.getLayoutManager();
        View sideBar = select.findViewById(R.id.right_side);
        touch(sideBar, "T");
        // These positions hold for this height: after T the list is scrolled past position 0 with
        // position 9 last in view; A leaves it there, and B brings position 0 back to the top.
        assertEquals(9, layout.findLastVisibleItemPosition());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        touch(sideBar, "A");
        assertEquals(9, layout.findLastVisibleItemPosition());
        touch(sideBar, "B");
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void areaListLoadsOnceThenComesFromTheCache() {
        // Each onSuccessList call adds its list, so loads.size() counts the deliveries.
        final List<List<Area>> loads = new ArrayList<>();
        ChainedCallback<Area> callback = new ChainedCallback<Area>() {
            @Override
            public void onSuccessList(List<Area> list) {
                loads.add(list);
            }
        };
        MallRepository.getInstance().loadAreas(callback);
        await(() -> loads.size() == 1);
        List<Area> areas = loads.get(0);
        assertEquals(11, areas.size());
        // Rows carry an is_title flag: here the first two rows are marked as titles and the third
        // is a plain city.
        assertEquals("北京 true, 成都 true, 重庆 false", areas.get(0).name + " " + areas.get(0).is_title + ", "
                + areas.get(1).name + " " + areas.get(1).is_title + ", " + areas.get(2).name + " " + areas.get(2).is_title);

        // With the server stopped, the second load is asserted at once without await, so the
        // cached list must be delivered synchronously and with the same rows.
        server.stop();
        MallRepository.getInstance().loadAreas(callback);
        assertEquals(2, loads.size());
        assertEquals("重庆", loads.get(1).get(2).name);
        assertFalse(loads.get(1).get(2).is_title);
    }

    private static void openCityPicker(AddressSelectActivity select) {
        // Clicking the city name opens the picker. The loop idles 50 ms per try because
        // recycler_area may be null or empty until the picker is shown and bound.
        select.findViewById(R.id.tv_current_address_name).performClick();
        await(() -> {
            idleFor(50);
            RecyclerView areas = select.findViewById(R.id.recycler_area);
            return areas != null && areas.getChildCount() > 0;
        });
    }

    /** Touches the side bar at the letter and lifts the finger, then lets the list lay out. */
    private static void touch(View sideBar, String letter) {
        // y is the middle of the letter's slot. For example T is index 17, so on a 440 px bar y =
        // 440 × 17.5 / 22 = 350 px; a letter not in LETTERS gives index -1 and a negative y.
        float y = sideBar.getHeight() * (Arrays.asList(LETTERS).indexOf(letter) + 0.5f) / LETTERS.length;
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the bar's horizontal centre, both stamped with the same time.
        // MotionEvent.obtain takes events from a pool, so each one is recycled after dispatch.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, sideBar.getWidth() / 2f, y, 0);
            sideBar.dispatchTouchEvent(event);
            event.recycle();
        }
        // Idling lets the RecyclerView finish its scroll and layout before the caller reads
        // positions.
        idleFor(100);
    }

    private static void search(AddressSelectActivity select, String keywords) {
        type(select, R.id.edit_search, keywords);
        // Assertions follow this call directly, so the 600 ms idle must cover any delay the screen
        // puts between typing and its search or visibility change.
        idleFor(600);
    }
}
