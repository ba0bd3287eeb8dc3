/*
 * Hosts a new CartFragment in the activity's content view, replacing any fragment already there,
 * and sets the cart title.
 */
package cn.selvolio.mall.module.mall.cart;

import android.os.Bundle;

import cn.selvolio.mall.module.BaseActivity;

public class CartListActivity extends BaseActivity {
  @Override
  protected void onInitData(Bundle savedInstanceState) {
    // Do nothing
  }

  @Override protected void initViews() {
    getSupportFragmentManager().beginTransaction().replace(getContentView().getId(), new CartFragment()).commit();
    titleBar.setTitle("购物车");
  }
}
