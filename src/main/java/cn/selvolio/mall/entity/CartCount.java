/*
 * Cart item counts: all items, and those buyable at the current address.
 */
package cn.selvolio.mall.entity;

public class CartCount {
    public int count;//所有按别的个数
    public int available_count;//当前地址可购买的个数
}
