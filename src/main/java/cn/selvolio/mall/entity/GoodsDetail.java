package cn.selvolio.mall.entity;

/**
 * Adds merchant and delivery data to GoodsItem; delivery and expiry are the integer codes listed
 * beside them.
 */
public class GoodsDetail extends GoodsItem {
    public String address;
    public String mobile;
    public int open_hour; //营业开始时间
    public int close_hour; //营业结束时间
    public int delivery; //是否配送, 0: 不支持配送; 1: 支持配送
    public int delivery_fee; //配送费
    public int free_delivery_threshold; //免配送费门槛
    public String merchant_name;
    public int sold; //已售数目
    public int expiry; //过期状态, 1: 有效; 2: 将过期; 3: 已过期
}
