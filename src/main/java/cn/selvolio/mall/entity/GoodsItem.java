package cn.selvolio.mall.entity;

public class GoodsItem {

    public String type_id;//商品类型ID
    public String goods_id; //商品ID
    public String merchant_id; //商户ID
    public String image; //列表（方图）
    public String sku_id; //商品条码
    public String sku_name = "";
    public String description = "";
    public String detail_image; //详情（长图）
    public String expiration_time; //过期时间
    public String merchant_group; //商家分组

    public String start_time;//开始时间
    public String status;//商品审核状态：待审核，审核通过，审核拒绝
    public String promotion_type; //NONE: 无活动; FULL: 满减; DISCOUNT: 折扣; DOUBLE: 买一送一; SECONDHALF: 第二件半价，默认NONE
    public String label_img; //标签图片
    public boolean home_show; //是否是首页展示商品

    public String article_id; //文章ID
    public int sequence;
    public int price; //原价
    public int activity_price; //活动价
    public int sale_price; //销售价
    public int total; //总量
    public int stock; //库存
    public int limit_count; //限购量

    public int getOriginalPrice() {
        // Without an activity price the list price counts as original; otherwise sale_price does.
        // For example, price 1500, sale 1200, activity 990 gives 1200.
        return activity_price == 0 ? price : sale_price;
    }

    public String getPromotionStr() {
        if ("DOUBLE".equals(promotion_type)) {
            return "买一送一";
        } else if ("SECONDHALF".equals(promotion_type)) {
            return "第二件半价";
        }
        return "";
    }

    public int getRealPrice() {
        // The price charged is activity_price when non-zero, else sale_price. For example,
        // activity 0 and sale 1200 gives 1200.
        return activity_price == 0 ? sale_price : activity_price;
    }

    public String single_price_desc; //0.2元/g

}
