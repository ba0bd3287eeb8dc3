/*
 * Hosts the user's orders in a four-tab ViewPager. The first three tabs show fixed statuses; the
 * fourth shows whichever status was last picked from a dropdown menu, starting with COMPLETE. The
 * pager adapter builds OrderListFragment instances and records each one in fragments as it is
 * instantiated. This lets a menu pick both retitle the fourth tab and push the new status into its
 * fragment. An optional "status" intent extra picks the opening tab, and onInitData creates the
 * map before setupPager because instantiating pages writes into it.
 */
package cn.selvolio.mall.module.mall.order;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.PagerSlidingTabStrip;

import java.util.HashMap;
import java.util.Map;

public class MyOrderActivity extends BaseActivity implements View.OnClickListener {

	private PagerSlidingTabStrip tabStrip;
	private TextView moreButton;
	private ViewPager viewPager;

	/**
	 * Status code and tab title for the fourth tab. Both change together when a menu entry is
	 * picked, and getItem and getPageTitle read them again.
	 */
	private String selectedStatus = "COMPLETE";
	private String selectedStatusText = "已收货";
	private Dialog menuDialog;
	/**
	 * Fragments by pager position, filled as the adapter creates or finds them, so the menu can
	 * reach the fourth tab's fragment.
	 */
	private Map<Integer, OrderListFragment> fragments;
	/**
	 * Read from the "status" intent extra. Only PAID, DISTRIBUTION and NOTPAY select a tab; any
	 * other value leaves the pager on its first page.
	 */
	private String initialStatus;

	private void setupPager() {
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				String status;
				if (position == 0) status = "PAID";
				else if (position == 1) status = "DISTRIBUTION";
				else if (position == 2) status = "NOTPAY";
				else status = selectedStatus;
				return OrderListFragment.newInstance(status);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Also runs for the fragments the fragment manager restores after a recreation,
				// which never pass through getItem.
				OrderListFragment fragment = (OrderListFragment) super.instantiateItem(container, position);
				fragments.put(position, fragment);
				return fragment;
			}

			@Override
			public int getCount() {
				// Must match the positions handled in getItem() and getPageTitle().
				return 4;
			}

			@Nullable
			@Override
			public CharSequence getPageTitle(int position) {
				if (position == 0) return "待收货";
				else if (position == 1) return "配送中";
				else if (position == 2) return "待支付";
				else return selectedStatusText;
			}
		});

		tabStrip.setViewPager(viewPager);
		if (!TextUtils.isEmpty(initialStatus)) {
			// PAID is set with the default smooth scroll, and the other two without animation.
			if ("PAID".equals(initialStatus)) viewPager.setCurrentItem(0);
			else if ("DISTRIBUTION".equals(initialStatus)) viewPager.setCurrentItem(1, false);
			else if ("NOTPAY".equals(initialStatus)) viewPager.setCurrentItem(2, false);
		}
	}

	@Override
	protected void onInitData(Bundle bundle) {
		fragments = new HashMap<>();
		initialStatus = getIntent().getStringExtra("status");
		setupPager();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_status0:
			case R.id.tv_status1:
			case R.id.tv_status2:
			case R.id.tv_status3:
			case R.id.tv_status4:
			case R.id.tv_status5:
				// Dismissed and cleared first, so the next tap on the more button builds a fresh
				// dialog.
				if (menuDialog != null) {
					menuDialog.dismiss();
					menuDialog = null;
				}
				// Each menu entry carries its status code in its tag and its title in its text.
				selectedStatus = v.getTag().toString();
				selectedStatusText = ((TextView) v).getText().toString();
				// The fourth tab's title view is looked up by the Integer tag 3. If none is found,
				// the title is not changed here, though getPageTitle still returns the new text.
				TextView statusText = (TextView) tabStrip.findViewWithTag(3);
				if (statusText != null) statusText.setText(selectedStatusText);
				viewPager.setCurrentItem(3, false);
				// If the fourth page has not been instantiated yet, getItem creates its fragment
				// later with the new selectedStatus.
				if (fragments.get(3) != null)
					fragments.get(3).setStatusFilter(selectedStatus);
				break;
			case R.id.tab_more:
				// Show order filter menu
				View view = LayoutInflater.from(this).inflate(R.layout.layout_order_menu, null);
				view.findViewById(R.id.tv_status0).setOnClickListener(this);
				view.findViewById(R.id.tv_status1).setOnClickListener(this);
				view.findViewById(R.id.tv_status2).setOnClickListener(this);
				view.findViewById(R.id.tv_status3).setOnClickListener(this);
				view.findViewById(R.id.tv_status4).setOnClickListener(this);
				view.findViewById(R.id.tv_status5).setOnClickListener(this);
				// The dialog is placed at the top right, offset down by the more button's measured
				// height plus 45 dp.
				menuDialog = UiUtils.showTopRightDialog(this, view, 0, 0, moreButton.getMeasuredHeight() + UiUtils.dpToPx(45));
				break;
		}
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_my_order);
		titleBar.setTitle("我的订单");
		titleBar.setDividerHeight(0);

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_order);
		moreButton = (TextView) findViewById(R.id.tab_more);
		moreButton.setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.pager_order);
	}
}
