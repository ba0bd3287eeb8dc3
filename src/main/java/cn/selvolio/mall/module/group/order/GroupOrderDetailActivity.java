/*
 * Shows one placed group-buy order. The order id comes from the intent, and the activity closes at
 * once if the id is missing. OrderRepository fetches the detail, and bindOrder fills the order,
 * price, address, team-status and tracking views. bindOrder also wires the copy button and, only
 * while the order status is DISTRIBUTION, the confirm-receipt button. Confirming shows a dialog,
 * calls completeOrder, and on success reloads through loadOrder, so bindOrder runs again with the
 * new state.
 */
package cn.selvolio.mall.module.group.order;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.OrderRepository;
import cn.selvolio.mall.entity.GroupOrderDetail;
import cn.selvolio.mall.module.BaseActivity;
import cn.selvolio.mall.util.PriceFormat;

import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;

public class GroupOrderDetailActivity extends BaseActivity {

	private TextView orderTime;
	private TextView orderCode;

	private ImageView cover;
	private TextView merchandiseTitle;
	private TextView groupPrice;

	private ImageView stepImage;
	private TextView teamStatus;
	private TextView orderStatus;

	private TextView remark;

	private TextView address;
	private TextView paymentType;
	private TextView merchandisePrice;
	private TextView deliveryPrice;
	private TextView totalPrice;

	private LinearLayout deliveryLayout;
	private TextView deliveryCompany;
	private TextView deliveryCode;

	private Button copyButton;
	private Button confirmButton;

	private OrderRepository orderRepository;
	private ImageLoader imageLoader;

	private String orderId;

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		orderRepository = OrderRepository.getInstance();
		imageLoader = new ImageLoader(this);

		orderId = getIntent().getStringExtra("id");

		// Unlike the confirmation screen, a missing id also finishes the activity.
		if (TextUtils.isEmpty(orderId)) {
			UiUtils.showToast(this, "查无此订单");
			finish();
			return;
		}

		loadOrder(0);
	}

	/**
	 * mode is passed straight to StatusCallback. The first load and every retry use 0, and the
	 * reload after confirming receipt uses 1.
	 */
	private void loadOrder(final int mode) {
		orderRepository.fetchOrderDetail(orderId, new StatusCallback<GroupOrderDetail>(this, mode) {
			@Override
			public void onSuccess(GroupOrderDetail response) {
				super.onSuccess(response);
				bindOrder(response);
			}

			@Override
			public void onRetry() {
				super.onRetry();
				// A retry always goes back to mode 0, even when the failed request was the mode-1
				// reload.
				loadOrder(0);
			}
		});
	}

	/**
	 * This can run more than once per activity, so every visibility below is set in both
	 * directions and the listeners are attached again each time. A reload therefore never leaves
	 * state from the previous order.
	 */
	private void bindOrder(final GroupOrderDetail order) {
		orderTime.setText(order.create_time);
		orderCode.setText(order.id);

		imageLoader.display(cover, order.image, ImageLoader.ImageSize.SMALL);
		merchandiseTitle.setText(order.merchandise_name);
		groupPrice.setText("￥" + PriceFormat.centsToYuan(order.group_price));

		// A null or empty remark shows the "none" placeholder instead of a blank line.
		remark.setText(TextUtils.isEmpty(order.remark) ? "无" : order.remark);

		// The address, consignee and mobile are stacked on three lines of one text view.
		address.setText(order.address + "\n" + order.consignee + "\n" + order.mobile);
		paymentType.setText(order.pay_type);
		// The goods price repeats group_price, while the total below comes from getRealPrice.
		merchandisePrice.setText("￥" + PriceFormat.centsToYuan(order.group_price));
		deliveryPrice.setText(order.delivery_fee == 0 ? "包邮" : ("￥" + PriceFormat.centsToYuan(order.delivery_fee)));
		totalPrice.setText("合计：￥" + PriceFormat.centsToYuan(order.getRealPrice()));

		// Only the courier name decides whether the tracking block is shown. The tracking code is
		// written whatever its value.
		if (TextUtils.isEmpty(order.express_delivery)) {
			deliveryLayout.setVisibility(View.GONE);
		} else {
			deliveryLayout.setVisibility(View.VISIBLE);

			deliveryCode.setText(order.delivery_code);
			deliveryCompany.setText(order.express_delivery);
		}

		// Comparing from the literal handles a null team_status. Any value other than FAIL or
		// SUCCESS, null included, shows the in-progress label.
		if ("FAIL".equals(order.team_status)) {
			teamStatus.setText("拼团失败");
		} else if ("SUCCESS".equals(order.team_status)) {
			teamStatus.setText("拼团成功");
		} else {
			teamStatus.setText("拼团中");
		}

		orderStatus.setText(orderRepository.getStatusText(order.status));

		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener captures the order passed to this bind, so it always copies the
				// tracking code of the latest load.
				ClipData clipData = ClipData.newPlainText(getString(R.string.app_name), order.delivery_code);

				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboardManager.setPrimaryClip(clipData);

				UiUtils.showToast(GroupOrderDetailActivity.this, "快递单号复制成功");
			}
		});

		// After a successful confirmation, the mode-1 reload binds the new status, which hides
		// this button unless the status is still DISTRIBUTION.
		if ("DISTRIBUTION".equals(order.status)) {
			confirmButton.setVisibility(View.VISIBLE);

			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmReceipt();
				}
			});
		} else {
			confirmButton.setVisibility(View.GONE);
		}
	}

	private void confirmReceipt() {
		// Nothing is sent to the server until the user accepts the confirmation dialog.
		UiUtils.showConfirmDialog(this, "是否确认收货？", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderRepository.completeOrder(orderId, new ActivityCallback(GroupOrderDetailActivity.this) {
					@Override
					public void onSuccess(Object response) {
						super.onSuccess(response);
						// The order is fetched again rather than edited locally, so every field
						// reflects the server's state after completion.
						loadOrder(1);
					}
				});
			}
		});
	}

	@Override
	protected void initViews() {
		// The layout must be set before any view lookup, and the title bar is set last.
		setContentView(R.layout.activity_group_order_detail);

		orderTime = (TextView) findViewById(R.id.tv_order_time);
		orderCode = (TextView) findViewById(R.id.tv_order_code);

		cover = (ImageView) findViewById(R.id.iv_cover);
		merchandiseTitle = (TextView) findViewById(R.id.tv_merchandise_title);
		groupPrice = (TextView) findViewById(R.id.tv_group_price);

		stepImage = (ImageView) findViewById(R.id.iv_step);
		teamStatus = (TextView) findViewById(R.id.tv_team_status);
		orderStatus = (TextView) findViewById(R.id.tv_order_status);

		remark = (TextView) findViewById(R.id.tv_order_remark);

		address = (TextView) findViewById(R.id.tv_address);
		paymentType = (TextView) findViewById(R.id.tv_payment_type);
		merchandisePrice = (TextView) findViewById(R.id.tv_merchandise_price);
		deliveryPrice = (TextView) findViewById(R.id.tv_delivery_price);
		totalPrice = (TextView) findViewById(R.id.tv_total_price);

		deliveryLayout = (LinearLayout) findViewById(R.id.layout_delivery_content);
		deliveryCompany = (TextView) findViewById(R.id.tv_delivery_com);
		deliveryCode = (TextView) findViewById(R.id.tv_delivery_code);

		copyButton = (Button) findViewById(R.id.btn_copy);
		confirmButton = (Button) findViewById(R.id.btn_confirm);

		titleBar.setTitle("订单详情");
	}
}
