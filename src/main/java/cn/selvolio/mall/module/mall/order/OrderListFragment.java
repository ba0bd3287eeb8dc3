/*
 * Lists the user's orders for one status string, with pull-to-refresh and load-more. The status
 * comes from the fragment arguments set by newInstance, or later from setStatusFilter. Every load
 * goes through loadOrders, which merges answers into the shared response and builds the
 * OrderAdapter on the first non-empty one. OrderChangeEvent also triggers reloads, but only
 * between register in initData and unregister in onDestroy.
 */
package cn.selvolio.mall.module.mall.order;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.OrderItem;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.entity.event.OrderChangeEvent;
import cn.selvolio.mall.module.WebViewActivity;

import de.greenrobot.event.EventBus;

import com.lantavan.common.BaseFragment;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.pullrefresh.PullToRefreshView;

import java.util.HashMap;

public class OrderListFragment extends BaseFragment {

	private BaseRecyclerView recyclerView;
	private PullToRefreshView refreshView;

	private OrderAdapter adapter;
	private Resp.OrderListResponse response;
	private String status;

	/**
	 * The status is stored in the arguments so that initData reads it back, including after the
	 * fragment is recreated.
	 */
	public static OrderListFragment newInstance(String status) {
		OrderListFragment fragment = new OrderListFragment();
		Bundle args = new Bundle();
		args.putString("status", status);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * type 0 is a fresh load (first load, retry, event or filter change), 1 is a pull-down refresh
	 * and 2 is a load-more. Only type 2 sends response.more_params from the previous answer.
	 */
	private void loadOrders(final int type) {
		HashMap extras = type == 2 ? response.more_params : null;
		MallRepository.getInstance().loadUserOrders(status, extras, new StatusCallback<Resp.OrderListResponse>(this, type) {

			@Override
			public void onFinish() {
				super.onFinish();
				// Both refresh indicators are closed, and load-more follows the 'more' flag merged
				// from this request's answer: HttpUtil calls onFinish after the outcome.
				refreshView.onHeaderRefreshComplete();
				refreshView.onFooterRefreshComplete();
				refreshView.setLoadMoreEnable(response.more);
			}

			@Override
			public void onSuccess(Resp.OrderListResponse resp) {
				super.onSuccess(resp);
				response.refresh(type, resp);
				// Checked first, so an empty answer shows the no-orders message through
				// showLoading even when an adapter already exists.
				if (response.isListEmpty()) {
					showLoading(true, "暂无相关订单");
				} else if (adapter == null) {
					adapter = new OrderAdapter(activity, response.getList());
					recyclerView.setAdapter(adapter);
				} else {
					adapter.setItems(response.getList());
				}
			}

			@Override
			public void onRetry() {
				super.onRetry();
				// A retry restarts with type 0.
				loadOrders(0);
			}
		});
	}

	@Override
	protected View createView(LayoutInflater inflater, Bundle savedInstance) {
		return inflater.inflate(R.layout.fragment_my_order_list, null);
	}

	@Override
	protected void initView() {
		refreshView = (PullToRefreshView) findView(R.id.refresh_order);
		recyclerView = (BaseRecyclerView) findView(R.id.recycler_order);

		refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				loadOrders(1);
			}
		});
		refreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				loadOrders(2);
			}
		});

		recyclerView.setOnItemClickListener(new BaseRecyclerView.OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerView parent, View view, int position, long id) {
				// position indexes response's list, which the adapter also shows. The click opens
				// the order detail web page with the encoded id and a login check.
				OrderItem item = response.getList().get(position);
				new WebViewActivity.WebViewBuilder(activity)
				 .setUrl("https://wx.shop.example/home/hmall/order/details?id=" + Uri.encode(item.id))
				 .setNeedCheckLogin(true).start();
			}
		});
	}

	@Override
	protected void initData(Bundle savedInstance) {
		// Created before the first loadOrders, whose callbacks read and merge into it.
		response = new Resp.OrderListResponse();
		EventBus.getDefault().register(this);

		// Without arguments, status stays null and is passed to loadUserOrders as null.
		if (getArguments() != null) {
			status = getArguments().getString("status");
		}
		loadOrders(0);
	}

	/**
	 * The arguments are rewritten as well, so a recreated fragment keeps the filter picked from
	 * the menu. The list then reloads with type 0.
	 */
	public void setStatusFilter(String status) {
		Bundle args = new Bundle();
		args.putString("status", status);
		setArguments(args);
		this.status = status;
		loadOrders(0);
	}

	/**
	 * Posted by OrderAdapter after a cancel or a payment succeeds.
	 */
	public void onEvent(OrderChangeEvent event) {
		loadOrders(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters after super.onDestroy().
		EventBus.getDefault().unregister(this);
	}
}
