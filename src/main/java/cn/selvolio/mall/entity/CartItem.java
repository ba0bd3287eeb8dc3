/*
 * Cart line item read by fastjson, with helpers that turn the numeric status and the promotion
 * type into display labels and pick the price to charge. Every helper is marked JSONField with
 * serialize and deserialize false, so fastjson does not treat the getter-style methods as JSON
 * properties.
 */
package cn.selvolio.mall.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class CartItem {
    public String id;
    public String merchandise_id;
    public String merchandise_name;
    public String sku_id;
    public String sku_name;
    public String image;
    public int price;
    public int sale_price; // 单价（乘以购买数量为小计）
    public int activity_price; // 活动价
    public int count;  // 购买数量
    public int limit_count;  // 限购数量
    public int status; //;0: 正常; 1:已下架; 2:售罄, 5:超出配送范围
    //活动
    public String promotion_type; //NONE: 无活动; FULL: 满减; DISCOUNT: 折扣; DOUBLE: 买一送一; SECONDHALF: 第二件半价; 默认 NONE
    public String pack_form; //打包方式
    public boolean coupon_is_available;
    /**
     * header and selected are read from JSON but left out when serializing; selected starts as
     * true unless the input sets it.
     */
    @JSONField(serialize = false, deserialize = true)
    public int header;

    @JSONField(serialize = false, deserialize = true)
    public boolean selected = true;

    @JSONField(serialize = false, deserialize = false)
    public String getStatusString() {
        // Labels statuses 1, 2 and 5; status 0 and any other value, including 3, give an empty
        // string.
        if (status == 0) {
            return "";
        } else if (status == 1) {
            return "已下架";
        } else if (status == 2) {
            return "已售罄";
        } else if (status == 5) {
            return "超出配送范围";
        } else {
            return "";
        }
    }

    @JSONField(serialize = false, deserialize = false)
    public String getPromotionStr() {
        // Only DOUBLE and SECONDHALF get a label; NONE, FULL, DISCOUNT and null give an empty
        // string.
        if ("DOUBLE".equals(promotion_type)) {
            return "买一送一";
        } else if ("SECONDHALF".equals(promotion_type)) {
            return "第二件半价";
        }
        return "";
    }

    @JSONField(serialize = false, deserialize = false)
    public int getRealPrice() {
        // Uses activity_price when nonzero, otherwise sale_price; e.g. sale 1200 with activity 0
        // gives 1200, and with activity 990 gives 990.
        return activity_price == 0 ? sale_price : activity_price;
    }

    public CartItem ext; //与 primary 对应的项

    @JSONField(serialize = false, deserialize = false)
    public boolean oprationHidden() {
        // True for exactly the statuses that getStatusString labels: 1, 2 and 5.
        return status == 1 || status == 2 || status == 5;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean sellout() {
        // Checks status 3, which getStatusString leaves unlabeled and oprationHidden does not
        // include.
        return status == 3;
    }
}
