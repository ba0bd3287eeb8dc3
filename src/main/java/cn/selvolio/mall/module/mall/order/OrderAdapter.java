/*
 * Binds order rows for a RecyclerView from a list of OrderItem: merchant, status text, goods,
 * amount and action buttons. The holder picks which of cancel, pay and refund to show from the
 * order status. On success, the cancel and pay actions post an OrderChangeEvent, so every
 * registered OrderListFragment reloads. The context given to the constructor is cast to Activity
 * inside the button handlers, so it must be an Activity.
 */
package cn.selvolio.mall.module.mall.order;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AddressRepository;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.component.pay.PayManager;
import cn.selvolio.mall.entity.OrderItem;
import cn.selvolio.mall.entity.PayRequest;
import cn.selvolio.mall.entity.event.OrderChangeEvent;
import cn.selvolio.mall.module.WebViewActivity;
import cn.selvolio.mall.module.mall.view.MyOrderLayout;
import cn.selvolio.mall.util.PriceFormat;

import de.greenrobot.event.EventBus;

import com.lantavan.common.BaseListAdapter;
import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;

import java.util.List;

public class OrderAdapter extends BaseListAdapter {

	private ImageLoader imageLoader;

	public OrderAdapter(Context context, List data) {
		super(context, data);
		// One loader per adapter, shared by every holder for the goods images.
		imageLoader = new ImageLoader(context);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Delegates to createHolder so callers get the typed OrderViewHolder. Every row uses the
		// same layout, whatever viewType is.
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindItem((OrderViewHolder) holder, position);
	}

	@NonNull
	public OrderViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
		return new OrderViewHolder(inflater.inflate(R.layout.item_my_order, parent, false));
	}

	public void bindItem(@NonNull OrderViewHolder holder, int position) {
		// getItem's result is cast to OrderItem, so the list passed in must hold only OrderItem.
		holder.bind(context, (OrderItem) getItem(position), imageLoader);
	}

	static class OrderViewHolder extends RecyclerView.ViewHolder {

		public TextView merchantName;
		public TextView statusText;
		public MyOrderLayout merchandisesLayout;
		public TextView priceText;
		public Button cancelButton;
		public Button payButton;
		public Button refundButton;

		public OrderViewHolder(View itemView) {
			super(itemView);
			merchantName = (TextView) itemView.findViewById(R.id.tv_merchant_name);
			statusText = (TextView) itemView.findViewById(R.id.tv_order_status);
			merchandisesLayout = (MyOrderLayout) itemView.findViewById(R.id.layout_my_merchandises);
			priceText = (TextView) itemView.findViewById(R.id.tv_goods_price);
			cancelButton = (Button) itemView.findViewById(R.id.btn_cancel);
			payButton = (Button) itemView.findViewById(R.id.btn_pay);
			refundButton = (Button) itemView.findViewById(R.id.btn_refund);
		}

		public void bind(final Context context, final OrderItem item, ImageLoader imageLoader) {
			merchantName.setText(item.merchant_name);
			statusText.setText(MallRepository.getInstance().getStatusText(item.status));
			merchandisesLayout.setItems(item.details, imageLoader);
			// amount is converted by PriceFormat.centsToYuan for display and is sent unconverted
			// in PayRequest.
			priceText.setText("￥" + PriceFormat.centsToYuan(item.amount));

			// NOTPAY shows cancel and pay, and PAID shows refund only. NOTPICK shows refund only
			// unless addressee_method is SELF; in that case, as for every other status, no button
			// is shown.
			if ("NOTPAY".equals(item.status)) {
				cancelButton.setVisibility(View.VISIBLE);
				payButton.setVisibility(View.VISIBLE);
				refundButton.setVisibility(View.GONE);
			} else if ("PAID".equals(item.status) || ("NOTPICK".equals(item.status)
			 && !"SELF".equals(item.addressee_method))) {
				cancelButton.setVisibility(View.GONE);
				payButton.setVisibility(View.GONE);
				refundButton.setVisibility(View.VISIBLE);
			} else {
				cancelButton.setVisibility(View.GONE);
				payButton.setVisibility(View.GONE);
				refundButton.setVisibility(View.GONE);
			}

			// Listeners are set on each bind, replacing those from the item the recycled holder
			// showed before, and they capture this row's item.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiUtils.showConfirmDialog(context, "是否取消该订单？", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Runs only after the user confirms the dialog. On success, the posted
							// event makes each registered OrderListFragment reload with type 0.
							AddressRepository.getInstance().cancelOrder(item.id, new ActivityCallback((Activity) context) {
								@Override
								public void onSuccess(Object o) {
									super.onSuccess(o);
									EventBus.getDefault().post(new OrderChangeEvent());
								}
							});
						}
					});
				}
			});

			payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// business_type is MERCHANDISE, and park_id carries the order's merchant id.
					PayRequest request = new PayRequest();
					request.amount = item.amount;
					request.business_id = item.id;
					request.park_id = item.merchant_id;
					request.business_type = "MERCHANDISE";
					PayManager.getInstance().pay(request, new ActivityCallback<String>((Activity) context) {
						@Override
						public void onSuccess(String s) {
							super.onSuccess(s);
							EventBus.getDefault().post(new OrderChangeEvent());
						}
					});
				}
			});

			refundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The refund page URL carries the order id encoded with Uri.encode, and the
					// page requires login.
					new WebViewActivity.WebViewBuilder(context).setUrl("https://wx.shop.example/home/hmall/order/refund?id=" + Uri.encode(item.id)).setNeedCheckLogin(true).start();
				}
			});
		}
	}
}
