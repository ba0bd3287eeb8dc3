/*
 * Checkout data listing the cart items being settled.
 */
package cn.selvolio.mall.entity;

import java.util.List;

public class SettleInfo {
    public List<CartItem> merchant_merchandises;
}
