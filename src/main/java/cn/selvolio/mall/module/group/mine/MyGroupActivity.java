/*
 * Hosts four tabs of the user's team purchases, each a MyGroupFragment filtered by a status
 * string. initViews inflates the layout and finds the tab strip and the pager. onInitData then
 * attaches a FragmentPagerAdapter and links the strip to the pager, and the strip takes its tab
 * titles from getPageTitle. Positions map as 0 all, 1 UNDERWAY, 2 SUCCESS and 3 FAIL.
 */
package cn.selvolio.mall.module.group.mine;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.selvolio.mall.R;
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.view.PagerSlidingTabStrip;

//我的拼团
public class MyGroupActivity extends BaseActivity {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Position 0, and any position not matched below, gets the empty status. The
                // fragment treats an empty status as the list of all teams.
                String status = "";
                if (position == 1) {
                    status = "UNDERWAY";
                } else if (position == 2) {
                    status = "SUCCESS";
                } else if (position == 3) {
                    status = "FAIL";
                }
                return MyGroupFragment.newInstance(status);
            }

            @Override
            public int getCount() {
                // Must stay equal to the number of positions handled in getItem and getPageTitle.
                return 4;
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return "全部";
                } else if (position == 1) {
                    return "进行中";
                } else if (position == 2) {
                    return "成功团";
                } else {
                    return "失败团";
                }
            }
        });

        // Linked after setAdapter, because the strip builds its tabs from the pager's adapter.
        tabStrip.setViewPager(pager);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_my_group);
        tabStrip = findViewById(R.id.tab_order);
        pager = findViewById(R.id.pager_order);

        titleBar.setTitle("我的拼团");
        titleBar.setDividerHeight(0);
    }
}
