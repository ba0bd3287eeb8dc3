/*
 * Order with merchant, delivery method, payment channel, status, money amounts, business hours,
 * expiration, pickup code and timestamps, plus its line details.
 */
package cn.selvolio.mall.entity;

import java.util.List;

public class OrderItem {
    public String id;
    public String uid;
    public String merchant_id;
    public String merchant_name;
    public String addressee_mobile;
    public String addressee_method;//订单配送方式,PICKUP: 自提PICKUP: 配送DELIVERY: 小队配送SQUADRON: 配送-"DIRECT": 到店支付
    public String source;
    public int amount;
    public int discount;
    public int coupon_discount; //优惠券减免金额
    public int delivery_fee;
    public String payment_channel;//ONLINE: 线上支付; ONSITE: 线下支付
    public String status; //// 状态：WAIT_PAY: 待支付; IN_PROGRESS: 处理中; WAIT_COMPLETE: 待完成; COMPLETED: 已完成; CANCELLED: 已取消;
    public int open_hour;//营业开始时间
    public int close_hour;//营业结束时间
    public String expiration;
    public String code;//提货码

    public String create_time;
    public String payment_time;
    public String complete_time;

    public List<Details> details;

    /**
     * One order line: product id, type, count, amount, and a nested snapshot of the product's
     * name, image, description, price and discount.
     */
    public static class Details {
        public String id;
        public String order_id;
        public String merchandise_id;
        public String type;
        public int count;
        public int amount;
        public MerchandiseSnapshot merchandise_snapshot;

        /**
         * The snapshot's ext field reuses CartItem, so a line can carry a whole cart item
         * structure.
         */
        public static class MerchandiseSnapshot {
            public String name;
            public String image;
            public String description;
            public int price;
            public int discount;
            public CartItem ext;
        }
    }
}
