/*
 * Builds the goods detail URL from the goods_id, sku_id and merchant_id extras, writes it into the
 * url extra, and then runs the base WebViewActivity initialization.
 */
package cn.selvolio.mall.module.mall;

import android.os.Bundle;
import android.text.TextUtils;

import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.module.WebViewActivity;

public class GoodsDetailActivity extends WebViewActivity {

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		String goodsId = getIntent().getStringExtra("goods_id");
		String skuId = getIntent().getStringExtra("sku_id");
		String merchantId = getIntent().getStringExtra("merchant_id");
		// Falls back to the current merchant's id when no merchant_id extra is given.
		if (TextUtils.isEmpty(merchantId)) {
			merchantId = MallRepository.getInstance().getMerchant().id;
		}
		// Without goods_id, the url extra stays as the caller set it.
		if (!TextUtils.isEmpty(goodsId)) {
			String url = "https://wx.shop.example/home/waresDetail?goods_id=" + goodsId + "&sku_id=" + skuId + "&merchant_id=" + merchantId;
			getIntent().putExtra("url", url);
		}
		super.onInitData(savedInstanceState);
	}
}
