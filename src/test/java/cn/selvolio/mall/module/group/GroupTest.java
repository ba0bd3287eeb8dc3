/*
 * Drives the group-buy screens end to end: a goods item with its teams, the team list, joining or
 * opening a team, my groups, one team, and a group order. Each test logs in, and most open an
 * activity with string extras through open. They then wait for the server's answer with await and
 * check texts, step images and the intents that were started. The server object is both set up, as
 * with openTeam, and read back, as with groupOrderStatus, so a test checks what the app sent as
 * well as what it shows. The my-groups pages are found through the tags that the pager gives its
 * fragments.
 */
package cn.selvolio.mall.module.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.module.group.mine.GroupDetailActivity;
import cn.selvolio.mall.module.group.mine.MyGroupActivity;
import cn.selvolio.mall.module.group.order.GroupOrderActivity;
import cn.selvolio.mall.module.group.order.GroupOrderDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Group buys: a goods item and its teams, opening or joining a team, my groups, a team, a group order. */
@Config(qualifiers = "w360dp-h1600dp")
public class GroupTest extends AppTestBase {

    @Test
    public void goodsDetailShowsTheItemItsTwoLeadingTeamsAndTheTotal() {
        login();
        // Opens one more team on ga1; the member count of 3 checked below includes it.
        server.openTeam("ga1", "p102", "p103");
        MerchandiseDetailActivity detail = open(MerchandiseDetailActivity.class, "id", "ga1");
        // The count is the last thing to fill in, so once it reads 3 the rest of the page can be
        // read without waiting.
        await(() -> "3".equals(text(detail, R.id.tv_team_memeber_count)));
        // Only the two leading teams are listed on the detail page, in this order, even though the
        // count is higher.
        assertEquals(Arrays.asList("小鲜", "橙子"), rowTexts(detail.findViewById(R.id.layout_team_list), R.id.tv_nickname));
        assertEquals("阳澄湖大闸蟹 4只装", text(detail, R.id.tv_merchandise_title));
        assertEquals("￥198", text(detail, R.id.tv_group_price));
        assertEquals("02", text(detail.findViewById(R.id.view_count_down), R.id.tv_day));
        assertNotNull(withText(detail.findViewById(R.id.layout_info_border), "返现40.00元"));
        TextView bold = (TextView) withText(detail.findViewById(R.id.layout_article), "收货后请冷藏，建议48小时内食用。");
        // Masking with both flags checks that each is set while ignoring any other paint flags the
        // view carries.
        assertEquals(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG,
                bold.getPaintFlags() & (Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
        // The team-title row leads to the full team list, which gets the same goods id.
        detail.findViewById(R.id.layout_team_title).performClick();
        assertEquals("ga1", nextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void theTeamListPagesOn() {
        login();
        // For i from 1 to 10, i % 7 + 1 runs 2 to 7, then 1, 2, 3, so users p102 to p107 and then
        // p101, p102 and p103 each open a team.
        for (int i = 1; i <= 10; i++) {
            server.openTeam("ga1", "p10" + (i % 7 + 1));
        }
        GroupListActivity list = open(GroupListActivity.class, "id", "ga1");
        // The first page holds 10 rows.
        await(() -> rowTexts(list.findViewById(R.id.recycler_group), R.id.tv_nickname).size() == 10);
        View refresh = list.findViewById(R.id.refresh_group);
        // Drags from 10 px above the bottom to 500 px higher, pulling up for the next page.
        drag(refresh, refresh.getHeight() - 10, refresh.getHeight() - 510);
        // Twelve rows show that a second page was appended to the first 10 rather than replacing
        // them.
        await(() -> rowTexts(list.findViewById(R.id.recycler_group), R.id.tv_nickname).size() == 12);
    }

    @Test
    public void aRefusedPrecheckStaysWithItsMessageAndAnAcceptedOneOpensTheOrderForThatTeam() {
        login();
        MerchandiseDetailActivity joined = open(MerchandiseDetailActivity.class, "id", "ga1");
        // joinButton returns null until the team list has a row, so this waits for the list.
        await(() -> joinButton(joined) != null);
        joinButton(joined).performClick();
        awaitToast("您已参加该商品的拼团，请勿重复参团");
        // A refused join starts nothing and keeps the detail page open.
        assertNull(nextStartedActivity());
        assertFalse(joined.isFinishing());

        MerchandiseDetailActivity other = open(MerchandiseDetailActivity.class, "id", "ga2");
        await(() -> joinButton(other) != null);
        joinButton(other).performClick();
        // ga2 is accepted, and the intent carries both the goods id and the team that was joined.
        Intent join = awaitStarted();
        assertEquals("ga2", join.getStringExtra("id"));
        assertEquals("t6", join.getStringExtra("team_id"));
        // Launches the order screen from the very intent the detail page built, so its extras are
        // what the order screen reads.
        GroupOrderActivity order = launch(GroupOrderActivity.class, join);
        await(() -> "赣南脐橙 5kg".equals(text(order, R.id.tv_merchandise_title)));
        assertEquals("快递 ￥5", text(order, R.id.tv_delivery_type));
        assertEquals("合计：￥54.9", text(order, R.id.tv_order_total_price));

        // The submit button opens a new team rather than joining one, so the intent has no
        // team_id.
        other.findViewById(R.id.layout_submit).performClick();
        Intent open = awaitStarted();
        assertEquals("ga2", open.getStringExtra("id"));
        assertNull(open.getStringExtra("team_id"));
    }

    @Test
    public void myGroupsListEachStatusWithItsOrders() {
        login();
        MyGroupActivity mine = launch(MyGroupActivity.class);
        // Tab order matches the pager's page indices 0 to 3, and expected holds each page's status
        // texts in the same order.
        String[] tabs = {"全部", "进行中", "成功团", "失败团"};
        List<List<String>> expected = Arrays.asList(Arrays.asList("拼团中", "拼团成功", "拼团成功", "拼团失败"),
                Arrays.asList("拼团中"), Arrays.asList("拼团成功", "拼团成功"), Arrays.asList("拼团失败"));
        // The first row's step image; the running team has reached no stage yet.
        int[] images = {R.mipmap.ing1, R.mipmap.ing1, R.mipmap.success, R.mipmap.fail};
        for (int i = 0; i < tabs.length; i++) {
            withText(mine.findViewById(R.id.tab_order), tabs[i]).performClick();
            int tab = i;
            // Copies i into tab because the lambda needs an effectively final value; page returns
            // null until the tab's fragment exists, and the await keeps polling in that case.
            await(() -> expected.get(tab).equals(rowTexts(page(mine, tab), R.id.tv_group_status)));
            assertEquals(images[i], image(((ViewGroup) page(mine, i)).getChildAt(0)));
        }
        // The success page's first row is team t2 of ga1, from group order go2.
        ViewGroup success = (ViewGroup) ((ViewGroup) page(mine, 2)).getChildAt(0);
        // The order button inside a row opens that team's group order.
        success.findViewById(R.id.btn_to_order).performClick();
        assertEquals("go2", nextStartedActivity().getStringExtra("id"));
        // Clicking the row itself opens the team, passing both team_id and activity_id.
        success.performClick();
        Intent team = nextStartedActivity();
        assertEquals("t2", team.getStringExtra("team_id"));
        assertEquals("ga1", team.getStringExtra("activity_id"));
    }

    @Test
    public void aTeamShowsItsMembersAndRulesAndItsMembersInviteFriends() {
        login();
        GroupDetailActivity mine = open(GroupDetailActivity.class, "team_id", "t1", "activity_id", "ga1");
        // t1 is a team the user is in, so the button invites friends.
        await(() -> "邀请好友参团（成团享低价）".equals(text(mine, R.id.btn_submit)));
        // One member short of the first stage, which would pay back 10.00.
        assertEquals("还差1人第一阶段完成, 可返现10.00元", text(mine.findViewById(R.id.layout_group_avatar), R.id.tv_info_title));
        assertEquals(R.mipmap.ing1, image(mine.getWindow().getDecorView()));
        // The invite button opens a share dialog that offers WeChat friends.
        mine.findViewById(R.id.btn_submit).performClick();
        await(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "微信好友") != null);

        // t2 has more members than the avatar row fits, so a more button is added.
        GroupDetailActivity full = open(GroupDetailActivity.class, "team_id", "t2", "activity_id", "ga1");
        await(() -> withText(full.findViewById(R.id.layout_group_avatar), "更多") != null);
        View more = withText(full.findViewById(R.id.layout_group_avatar), "更多");
        // A positive layout width shows the more button was given a real size, not wrap or match.
        assertTrue(more.getLayoutParams().width > 0);
        more.performClick();
        View members = ShadowDialog.getLatestDialog().findViewById(R.id.layout_avatar_recycler);
        // The dialog's member list fills with all 5 members of t2.
        await(() -> ((ViewGroup) members).getChildCount() == 5);
        assertEquals("第二阶段完成, 可返现10.00元", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_info_title));

        // t6 is another user's team, so the button offers to join.
        GroupDetailActivity other = open(GroupDetailActivity.class, "team_id", "t6", "activity_id", "ga2");
        await(() -> "去参团".equals(text(other, R.id.btn_submit)));
        // t3 has failed, so the button offers to start again.
        GroupDetailActivity failed = open(GroupDetailActivity.class, "team_id", "t3", "activity_id", "ga2");
        await(() -> "继续拼团（享返现）".equals(text(failed, R.id.btn_submit)));
    }

    @Test
    public void confirmingReceiptCompletesTheOrderOnTheServer() {
        login();
        GroupOrderDetailActivity order = open(GroupOrderDetailActivity.class, "id", "go4");
        // go4 is out for delivery and its team has succeeded.
        await(() -> "配送中".equals(text(order, R.id.tv_order_status)));
        assertEquals("拼团成功", text(order, R.id.tv_team_status));
        // The copy button puts the tracking number on the clipboard as the first item of the
        // primary clip.
        order.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) order.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ZT7730016652", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Confirming receipt asks first; only the dialog's right button sends it.
        order.findViewById(R.id.btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_right).performClick();
        await(() -> "已收货".equals(text(order, R.id.tv_order_status)));
        // The server's status changes as well as the screen's, and the confirm button is hidden
        // afterwards.
        assertEquals("COMPLETE", server.groupOrderStatus("go4"));
        assertEquals(View.GONE, order.findViewById(R.id.btn_confirm).getVisibility());
    }

    /**
     * Extras come in key, value pairs; an odd count throws on the last key, since extras[i + 1]
     * does not exist.
     */
    private static <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return launch(type, intent);
    }

    private static View joinButton(MerchandiseDetailActivity detail) {
        ViewGroup teams = detail.findViewById(R.id.layout_team_list);
        // Null while the team list is still empty, so callers can await a non-null result;
        // otherwise this is the join button of the first team row.
        return teams.getChildCount() == 0 ? null : teams.getChildAt(0).findViewById(R.id.btn_to_group);
    }

    /** The resource the step image under the view shows. */
    private static int image(View view) {
        // Reads the resource id that Robolectric recorded when the drawable was made, which stays
        // comparable to an R.mipmap id.
        return shadowOf(((ImageView) view.findViewById(R.id.iv_step)).getDrawable()).getCreatedFromResId();
    }

    /** The list of the tab's page in my groups, null until the page is made. */
    private static View page(MyGroupActivity mine, int tab) {
        // FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>, so the
        // tab index finds the page even before it is shown.
        Fragment page = mine.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_order + ":" + tab);
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recycler_group);
    }
}
