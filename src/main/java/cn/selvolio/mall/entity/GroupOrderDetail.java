/*
 * One group-buy order's detail: price parts, delivery, contact, codes, statuses and remark.
 */
package cn.selvolio.mall.entity;

public class GroupOrderDetail {
    public String id;
    public String merchandise_name;
    public String image;
    public String team_status; //团状态
    public int group_price;
    public int delivery_fee;
    public int cashback; //返现金额
    public String pay_type;//ONSITE: 线下支付, SQUADRON: 小队
    public String express_delivery; //承运方
    public String address;
    public String mobile;
    public String consignee; //收货人
    public String delivery_code; //配送码
    public String delivery_time; //配送时间
    public String status; //状态
    public String create_time;
    public String remark;

    public int getRealPrice() {
        // Sums group_price, delivery_fee and cashback, e.g. 1000 + 200 + 50 gives 1250; cashback
        // is added, not subtracted.
        return group_price + delivery_fee + cashback;
    }
}
