/*
 * Robolectric tests of the address book: the list, adding at a nearby place, editing and deleting,
 * refusing incomplete input, and select mode returning the tapped address. The logged-in user
 * starts with two addresses on the server. Each change is checked on the server and then in the
 * list after the list activity goes through stop and restart. openList builds the list, optionally
 * in select mode, and waits for rows. titles and row read row titles and find a row by its title.
 * choosePlace drives the place screen with a fixed location and hands its result back to the edit
 * screen.
 */
package cn.selvolio.mall.module.user.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.module.user.address.select.AddressSelectActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** My addresses: the list, add and edit, delete, select mode. */
public class AddressTest extends AppTestBase {

    @Test
    public void addAnAddressAtANearbyPlace() {
        login();
        ActivityController<MyAddressActivity> list = openList(null);
        // The user starts with two addresses; adding one makes three, and the new one is read at
        // index 2.
        assertEquals(2, titles(list.get(), R.id.recycler_address).size());

        list.get().findViewById(R.id.btn_add).performClick();
        EditAddressActivity edit = launch(EditAddressActivity.class, nextStartedActivity());
        assertEquals(MOBILE, text(edit, R.id.edit_mobile));
        // Choosing the place fills the address description and coordinates; latitude 31.2324 is
        // what the server stores.
        choosePlace(edit, "来福士广场");
        assertEquals("上海市黄浦区西藏中路268号", text(edit, R.id.tv_address_desc));
        type(edit, R.id.edit_floor, "5楼");
        type(edit, R.id.edit_name, "李四");
        edit.findViewById(R.id.btn_add).performClick();
        await(edit::isFinishing);

        JSONObject added = server.addresses(UID).get(2);
        assertEquals("来福士广场", added.getString("name"));
        assertEquals("5楼", added.getString("floor"));
        assertEquals(31.2324, added.getDoubleValue("latitude"), 1e-6);
        // The list is driven through stop, restart and resume before it is expected to show three
        // rows.
        list.pause().stop().restart().start().resume();
        await(() -> titles(list.get(), R.id.recycler_address).size() == 3);
    }

    @Test
    public void editAndDeleteAnAddress() {
        login();
        ActivityController<MyAddressActivity> list = openList(null);
        // The row is found by its title and its edit icon is tapped; the address id "a2" travels
        // in the "id" extra.
        row(list.get(), R.id.recycler_address, "来福士广场").findViewById(R.id.iv_address_edit).performClick();
        Intent intent = nextStartedActivity();
        assertEquals("a2", intent.getStringExtra("id"));
        EditAddressActivity edit = launch(EditAddressActivity.class, intent);
        // The edit screen loads the saved floor before it is changed.
        await(() -> "办公楼18层".equals(text(edit, R.id.edit_floor)));
        type(edit, R.id.edit_floor, "办公楼20层");
        edit.findViewById(R.id.btn_add).performClick();
        await(edit::isFinishing);
        assertEquals("办公楼20层", server.addresses(UID).get(1).getString("floor"));

        EditAddressActivity again = launch(EditAddressActivity.class, intent);
        await(() -> "办公楼20层".equals(text(again, R.id.edit_floor)));
        again.findViewById(R.id.btn_delete).performClick();
        // Tapping delete only asks for confirmation; the server keeps both addresses until the
        // dialog's right button is pressed.
        assertEquals(2, server.addresses(UID).size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_right).performClick();
        await(again::isFinishing);
        assertEquals(1, server.addresses(UID).size());
        list.pause().stop().restart().start().resume();
        // After "a2" is deleted, only the other starting address remains.
        await(() -> titles(list.get(), R.id.recycler_address).equals(Arrays.asList("人民广场")));
    }

    @Test
    public void selectModeReturnsTheTappedAddress() {
        login();
        // A select value of "1" opens select mode: rows show a checkbox and hide the edit icon,
        // and a tap finishes with RESULT_OK and the Address in the "address" extra.
        MyAddressActivity list = openList("1").get();
        View row = row(list, R.id.recycler_address, "来福士广场");
        assertEquals(View.VISIBLE, row.findViewById(R.id.cb_address_select).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_address_edit).getVisibility());
        row.performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Address address = (Address) shadowOf(list).getResultIntent().getSerializableExtra("address");
        assertEquals("a2", address.id);
        assertEquals(121.4756, address.longitude, 1e-6);
    }

    @Test
    public void editRefusesAnIncompleteAddress() {
        login();
        EditAddressActivity edit = launch(EditAddressActivity.class);
        // A new address has no delete button.
        assertEquals(View.GONE, edit.findViewById(R.id.btn_delete).getVisibility());
        type(edit, R.id.edit_name, "李四");
        type(edit, R.id.edit_floor, "5楼");
        // Each refusal is checked with every other field valid, so each message belongs to one
        // missing field: place, floor, name, then mobile, which holds the user's mobile until
        // cleared.
        assertRefused(edit, "请填写地址");
        choosePlace(edit, "人民广场");
        type(edit, R.id.edit_floor, "");
        assertRefused(edit, "请填写详细楼层号");
        type(edit, R.id.edit_floor, "5楼");
        type(edit, R.id.edit_name, "");
        assertRefused(edit, "请填写名字");
        type(edit, R.id.edit_name, "李四");
        type(edit, R.id.edit_mobile, "");
        assertRefused(edit, "请填写手机号");
    }

    private static void assertRefused(EditAddressActivity edit, String message) {
        edit.findViewById(R.id.btn_add).performClick();
        idleFor(500);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The count still being 2 shows that a refused save stored nothing on the server.
        assertEquals(2, server.addresses(UID).size());
    }

    /** Picks a place near the seed's Shanghai fix on the place screen the edit screen opens. */
    private static void choosePlace(EditAddressActivity edit, String name) {
        edit.findViewById(R.id.layout_select_address).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The edit screen opens the place screen for a result, with search_type 1.
        assertEquals(1, request.getIntExtra("search_type", 0));
        AddressSelectActivity select = launch(AddressSelectActivity.class, request);
        // A location fix near the places makes the place screen list the nearby rows.
        locate(31.2304, 121.4737);
        await(() -> titles(select, R.id.recycler_my_address).contains(name));
        row(select, R.id.recycler_my_address, name).performClick();
        // Robolectric does not pass results between separately launched activities, so the place
        // screen's result is delivered by hand; the edit screen then shows the place title.
        shadowOf(edit).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(name, text(edit, R.id.tv_address_title));
    }

    private static ActivityController<MyAddressActivity> openList(String select) {
        // A null select extra opens the plain list rather than select mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAddressActivity.class).putExtra("select", select);
        ActivityController<MyAddressActivity> controller = Robolectric.buildActivity(MyAddressActivity.class, intent).setup();
        // Waits for the first rows so callers can read titles and rows at once.
        await(() -> titles(controller.get(), R.id.recycler_address).size() > 0);
        return controller;
    }

    public static List<String> titles(Activity activity, int recycler) {
        return rowTexts(activity.findViewById(recycler), R.id.tv_address_title);
    }

    public static View row(Activity activity, int recycler, String title) {
        RecyclerView list = activity.findViewById(recycler);
        // The child is taken at the title's index in titles; a title that is not found gives -1,
        // for which getChildAt returns null.
        return list.getChildAt(titles(activity, recycler).indexOf(title));
    }
}
