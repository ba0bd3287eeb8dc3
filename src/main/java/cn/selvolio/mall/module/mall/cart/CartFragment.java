/*
 * Shows the signed-in user's shopping cart for the current merchant: a header with the delivery
 * tier and free-delivery notice, a list backed by CartAdapter, select-all checkboxes, and a total
 * with a submit button. Every load goes through loadCart, which merges MallRepository's answer
 * into the shared cartResponse. The first non-empty answer creates the adapter, and later answers
 * hand it the new list. Reloads come from onResume, from becoming visible again, and from EventBus
 * events for account, cart and merchant changes; all of these depend on mallApi and cartResponse
 * set in initData. When the user is logged out or the cart is empty, a lazily built empty view is
 * passed to UiUtils.showNoDataView.
 */
package cn.selvolio.mall.module.mall.cart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.CartItem;
import cn.selvolio.mall.entity.Merchant;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.entity.SettleInfo;
import cn.selvolio.mall.entity.event.AccountChangeEvent;
import cn.selvolio.mall.entity.event.CartChangeEvent;
import cn.selvolio.mall.entity.event.MerchantChangeEvent;
import cn.selvolio.mall.module.main.MainActivity;
import cn.selvolio.mall.module.mall.GoodsDetailActivity;
import cn.selvolio.mall.module.user.LoginActivity;
import cn.selvolio.mall.util.PriceFormat;

import de.greenrobot.event.EventBus;

import com.lantavan.common.BaseFragment;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.BaseRecyclerView;

public class CartFragment extends BaseFragment implements View.OnClickListener {

	private BaseRecyclerView cartRecycler;
	private CheckBox headerCheckBox;
	private TextView headerNotice;
	private View emptyView;
	private ImageView emptyImage;
	private TextView emptyText;
	private Button emptyButton;
	private CheckBox footerCheckBox;
	private TextView totalPrice;
	private TextView submitButton;

	private MallRepository mallApi;
	private CartAdapter adapter;
	private Resp.CartListResponse cartResponse;
	/**
	 * Shared by both select-all checkboxes. It starts true and is flipped on each click of either
	 * box.
	 */
	private boolean allSelected = true;

	/**
	 * Labels the header checkbox by merchant.deliver_level: 0, 1 and 2 each have their own text,
	 * and any other value, including a negative one, falls to the last label.
	 */
	private void updateDeliveryInfo() {
		Merchant merchant = mallApi.getMerchant();
		if (merchant.deliver_level == 0)
			headerCheckBox.setText("小时达");
		else if (merchant.deliver_level == 1)
			headerCheckBox.setText("当日达");
		else if (merchant.deliver_level == 2)
			headerCheckBox.setText("次日达");
		else
			headerCheckBox.setText("鲜锋团");

		// The threshold is converted by PriceFormat.centsToYuan for display. Zero or a negative
		// threshold hides the notice instead.
		if (merchant.free_delivery_threshold > 0) {
			headerNotice.setText("实付满￥" +
			 PriceFormat.centsToYuan(merchant.free_delivery_threshold) + "元免配送费");
			headerNotice.setVisibility(View.VISIBLE);
		} else {
			headerNotice.setVisibility(View.GONE);
		}
	}

	/**
	 * type is handed both to StatusCallback and to cartResponse.refresh, which merges the answer.
	 * Callers pass 0 for a first load, a retry or an account change, and 1 to refresh a cart
	 * already shown. When logged out, no request is made and the login prompt is shown.
	 */
	private void loadCart(final int type) {
		if (AccountManager.getInstance().isLoggedIn()) {
			mallApi.loadCart(new StatusCallback<Resp.CartListResponse>(this, type) {

				@Override
				public void onSuccess(Resp.CartListResponse resp) {
					super.onSuccess(resp);
					cartResponse.refresh(type, resp);
					// The empty check comes first, so an empty answer shows the empty view whether
					// or not an adapter already exists.
					if (cartResponse.isListEmpty()) {
						showEmptyState(0);
					} else if (adapter == null) {
						adapter = new CartAdapter(activity, cartResponse.getList());
						cartRecycler.setAdapter(adapter);
						adapter.setOnSelectionChangedListener(new CartAdapter.OnSelectionChangedListener() {
							@Override
							public void onTotalChanged(int centsTotal) {
								totalPrice.setText("合计：￥" + PriceFormat.centsToYuan(centsTotal));
								submitButton.setEnabled(centsTotal > 0);
							}
						});
						// Set here because the listener fires only on later changes. Submit is
						// enabled only while the selected total is above zero.
						totalPrice.setText("合计：￥" + PriceFormat.centsToYuan(adapter.getSelectedTotal()));
						submitButton.setEnabled(adapter.getSelectedTotal() > 0);
					} else {
						adapter.setItems(cartResponse.getList());
					}
				}

				@Override
				public void onRetry() {
					super.onRetry();
					// A retry restarts with type 0, whatever type failed.
					loadCart(0);
				}
			});
		} else {
			showEmptyState(1);
		}
	}

	/**
	 * type 1 shows the login prompt and any other value shows the empty-cart prompt. The view is
	 * inflated on the first call and reused, with the button's listener replaced on each call.
	 */
	private void showEmptyState(int type) {
		if (emptyView == null) {
			emptyView = LayoutInflater.from(activity).inflate(R.layout.layout_cart_empty, null);
			emptyImage = (ImageView) emptyView.findViewById(R.id.img_notice);
			emptyText = (TextView) emptyView.findViewById(R.id.text_notice_tip);
			emptyButton = (Button) emptyView.findViewById(R.id.btn_notice);
			emptyImage.setImageResource(R.mipmap.ic_no_data);
		}
		if (type == 1) {
			emptyText.setText("您还没有登录哦~");
			emptyButton.setText("点我登录");
			emptyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(activity, LoginActivity.class));
				}
			});
		} else {
			emptyText.setText("您的购物车是空的哦~");
			emptyButton.setText("去逛逛");
			emptyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(activity, MainActivity.class));
				}
			});
		}
		// The listener passed here opens MainActivity at index 0.
		UiUtils.showNoDataView((ViewGroup) getRootView(), emptyView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.start(activity, 0);
			}
		});
	}

	@Override
	protected View createView(LayoutInflater inflater, Bundle savedInstance) {
		return inflater.inflate(R.layout.fragment_cart_list, null);
	}

	@Override
	protected void initView() {
		findViews();
		submitButton.setOnClickListener(this);
		headerCheckBox.setOnClickListener(this);
		footerCheckBox.setOnClickListener(this);
		cartRecycler.setOnItemClickListener(new BaseRecyclerView.OnItemClickListener() {
			@Override
			public void onItemClick(final RecyclerView parent, View view, final int position, long id) {
				// position indexes cartResponse's list directly, so it must match the adapter's
				// item order.
				CartItem item = cartResponse.getList().get(position);
				// Only items with status 0, 2 or 3 open the detail page; any other status ignores
				// the click. The page URL carries the item's merchandise and SKU ids and the
				// current merchant's id.
				if (item.status == 0 || item.status == 2 || item.status == 3) {
					String url = "https://wx.shop.example/home/waresDetail?goods_id="
					 + item.merchandise_id + "&sku_id=" + item.sku_id + "&merchant_id=" + mallApi.getMerchant().id;
					activity.startActivity(new Intent(activity, GoodsDetailActivity.class).putExtra("url", url));
				}
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When hidden is false, the cart reloads with type 1.
		if (!hidden) {
			loadCart(1);
		}
	}

	@Override
	protected void initData(Bundle savedInstance) {
		// Registered here and unregistered in onDestroy(). The onEvent methods below depend on this.
		EventBus.getDefault().register(this);
		mallApi = MallRepository.getInstance();
		cartResponse = new Resp.CartListResponse();

		// Fills the header at once from the merchant MallRepository currently holds.
		updateDeliveryInfo();
	}

	private void findViews() {
		headerCheckBox = (CheckBox) findView(R.id.cb_all_header);
		headerNotice = (TextView) findView(R.id.tv_header_notice);
		cartRecycler = (BaseRecyclerView) findView(R.id.recycler_cart);
		footerCheckBox = (CheckBox) findView(R.id.cb_all_footer);
		totalPrice = (TextView) findView(R.id.tv_total_price);
		submitButton = (TextView) findView(R.id.tv_submit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_submit:
				// 去结算
				SettleInfo info = new SettleInfo();
				// The selected goods become the settlement payload; nothing opens when no item is
				// selected.
				info.merchant_merchandises = adapter.getSelectedItems();
				if (!info.merchant_merchandises.isEmpty()) {
					mallApi.openSettle(activity, info);
				}
				break;
			case R.id.cb_all_header:
			case R.id.cb_all_footer:
				// The tapped checkbox has already toggled itself, so both boxes are then forced to
				// allSelected to keep header and footer in agreement. For example, from the
				// initial true, one tap leaves both unchecked and calls selectAll(false). Before
				// the first non-empty load there is no adapter, so only the flag and the boxes
				// change.
				allSelected = !allSelected;
				footerCheckBox.setChecked(allSelected);
				headerCheckBox.setChecked(allSelected);
				if (adapter != null) {
					adapter.selectAll(allSelected);
				}
				break;
		}
	}

	public void onEvent(AccountChangeEvent event) {
		// 登录/退出状态改变时刷新购物车
		loadCart(0);
	}

	/**
	 * Reloads only while isVisible() returns true.
	 */
	public void onEvent(CartChangeEvent event) {
		// 刷新购物车
		if (isVisible())
			loadCart(1);
	}

	/**
	 * The header is refreshed before the reload so the delivery label matches the new merchant.
	 */
	public void onEvent(MerchantChangeEvent event) {
		updateDeliveryInfo();
		loadCart(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses 0 while nothing is loaded yet and 1 once the cart holds items.
		loadCart(cartResponse.isListEmpty() ? 0 : 1);
	}

	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy().
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
