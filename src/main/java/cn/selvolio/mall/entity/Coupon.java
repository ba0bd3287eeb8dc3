package cn.selvolio.mall.entity;

/**
 * One coupon as listed; type_description holds a URL rather than text.
 */
public class Coupon {
    public String coupon_id;
    public String type_title;//标题
    public String type_brief;//简介
    public String coupon_use_time;//使用时间说明
    public String type_description;//使用说明url
    public int type_discount;//面值
    public boolean available;//是否可用
}
