/*
 * Robolectric tests of the three-page tutorial pager. One test moves through the pages with the
 * next button, a back press and a direct jump, then checks the last page's layout and that its
 * button starts the main screen and finishes the tutorial. The other test checks that the chosen
 * page and its heading survive an activity recreation.
 */
package cn.selvolio.mall.module.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import cn.selvolio.mall.AppTestBase;
import cn.selvolio.mall.R;
import cn.selvolio.mall.module.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TutorialTest extends AppTestBase {

    @Test
    public void thePagesSwipeAndTheLastOneOpensTheMainScreen() {
        TutorialActivity tutorial = launch(TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(withText(pager, "搜索空余车位\n不再盲目寻找"));
        tutorial.findViewById(R.id.next).performClick();
        idleFor(1000);
        assertEquals(1, pager.getCurrentItem());
        // A back press on page 1 steps the pager back to page 0 instead of closing the tutorial.
        tutorial.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2);
        idleFor(1000);
        // On the last page (index 2) the done section is shown and the bottom navigation container
        // is gone.
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.done).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.bottom_container).getVisibility());
        tutorial.findViewById(R.id.btn_go).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aRecreatedTutorialShowsItsPageWithTheHeading() {
        // setup() drives the activity through create, start and resume so the pager exists before
        // setCurrentItem. recreate() then builds a new instance, and the assertions below read
        // that new instance's pager.
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
        idleFor(1000);
        controller.recreate();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(withText(pager, "线上自动支付\n停车无需等待"));
    }
}
