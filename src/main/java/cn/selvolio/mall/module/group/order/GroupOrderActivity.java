/*
 * Shows the order-confirmation screen for a group-buy item. The merchandise id comes from the
 * launching intent, and OrderRepository fetches the item's detail. bindDetail then writes the
 * title, prices, cashback notice, delivery text and totals into the views that initViews looked
 * up, so those view fields must be assigned before a fetch result arrives. Every amount in the
 * detail passes through PriceFormat.centsToYuan before it is shown with the currency sign.
 */
package cn.selvolio.mall.module.group.order;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.OrderRepository;
import cn.selvolio.mall.entity.MerchandiseDetail;
import cn.selvolio.mall.module.BaseActivity;
import cn.selvolio.mall.util.PriceFormat;

import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.DateUtils;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;

public class GroupOrderActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout addressLayout;
	private TextView addressTitle;
	private TextView addressDesc;
	private TextView addressNickname;
	private TextView addressMobile;

	private ImageView cover;
	private TextView merchandiseTitle;
	private TextView groupPrice;
	private TextView originalPrice;
	private TextView notice;
	private TextView deliveryType;
	private TextView deliveryTime;

	private EditText remarkInput;

	private TextView totalPrice;
	private TextView orderTotalPrice;

	private Button submitButton;

	private OrderRepository orderRepository;
	private ImageLoader imageLoader;

	private String merchandiseId;
	private String teamId;

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		orderRepository = OrderRepository.getInstance();
		imageLoader = new ImageLoader(this);

		// Both values are read from the launching intent, but only the id is checked.
		merchandiseId = getIntent().getStringExtra("id");
		teamId = getIntent().getStringExtra("team_id");

		// A missing or empty id shows a toast and skips the fetch, but the activity stays open
		// with its unfilled layout.
		if (TextUtils.isEmpty(merchandiseId)) {
			UiUtils.showToast(this, "找不到该商品记录");
			return;
		}

		loadDetail();
	}

	@Override
	public void onClick(View v) {
		if (v == submitButton) {
			// submitting does nothing yet
		}
	}

	private void loadDetail() {
		// The callback is tied to this activity. Each retry calls loadDetail again, which sends a
		// new request with a fresh callback instead of reusing this one.
		orderRepository.fetchGroupDetail(merchandiseId, new StatusCallback<MerchandiseDetail>(this) {
			@Override
			public void onSuccess(MerchandiseDetail response) {
				// The base handling runs before the views are filled.
				super.onSuccess(response);
				bindDetail(response);
			}

			@Override
			public void onRetry() {
				super.onRetry();
				loadDetail();
			}
		});
	}

	private void bindDetail(MerchandiseDetail response) {
		imageLoader.display(cover, response.detail_image, ImageLoader.ImageSize.SMALL);

		merchandiseTitle.setText(response.goods_name);
		groupPrice.setText("￥" + PriceFormat.centsToYuan(response.group_price));
		originalPrice.setText("￥" + PriceFormat.centsToYuan(response.price));
		// A low_price of exactly 0 swaps the amount for the free-order wording. Any other value is
		// converted and followed by the yuan suffix.
		notice.setText("最高返现后享" + (response.low_price == 0 ? "免单" : PriceFormat.centsToYuan(response.low_price) + "元"));

		try {
			// The raw time is parsed with the given pattern and then formatted again in DateUtils'
			// default date form before the shipping suffix is added.
			String dateValue = DateUtils.formatDate(DateUtils.parseDate(response.delivery_time, "yyyy-MM-dd HH:mm:ss"));
			deliveryTime.setText(dateValue + "后陆续发货");
		} catch (Exception ex) {
			// an unparsable delivery time leaves the field unchanged
		}

		// A delivery_cost of 0 shows the free-shipping label. Any other value shows the courier
		// fee.
		deliveryType.setText(response.delivery_cost == 0 ? "包邮" : ("快递 ￥" + PriceFormat.centsToYuan(response.delivery_cost)));

		// Both total views show the same getTotalPrice value, so they always match after a bind.
		totalPrice.setText("合计：￥" + PriceFormat.centsToYuan(response.getTotalPrice()));
		orderTotalPrice.setText("合计：￥" + PriceFormat.centsToYuan(response.getTotalPrice()));
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_group_order);

		titleBar.setTitle("确认订单");

		addressLayout = (LinearLayout) findViewById(R.id.layout_address);
		addressTitle = (TextView) findViewById(R.id.tv_address_title);
		addressDesc = (TextView) findViewById(R.id.tv_address_desc);
		addressNickname = (TextView) findViewById(R.id.tv_address_nickname);
		addressMobile = (TextView) findViewById(R.id.tv_address_mobile);

		cover = (ImageView) findViewById(R.id.iv_cover);
		merchandiseTitle = (TextView) findViewById(R.id.tv_merchandise_title);
		groupPrice = (TextView) findViewById(R.id.tv_group_price);
		originalPrice = (TextView) findViewById(R.id.tv_price);
		notice = (TextView) findViewById(R.id.tv_notice);
		deliveryType = (TextView) findViewById(R.id.tv_delivery_type);
		deliveryTime = (TextView) findViewById(R.id.tv_delivery_time);

		remarkInput = (EditText) findViewById(R.id.edit_remark);

		totalPrice = (TextView) findViewById(R.id.tv_total_price);
		orderTotalPrice = (TextView) findViewById(R.id.tv_order_total_price);

		submitButton = (Button) findViewById(R.id.btn_submit);

		// setPaintFlags replaces every existing flag, so anti-aliasing is set together with the
		// strike-through to keep the crossed-out price smooth.
		originalPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		submitButton.setOnClickListener(this);
	}
}
