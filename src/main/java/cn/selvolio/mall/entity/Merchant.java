package cn.selvolio.mall.entity;

/**
 * Delivery settings are integer codes and amounts; distance is taken as sent, not computed from
 * lat and lng here.
 */
public class Merchant {
    public String id;
    public int delivery;//配送方式,1: 支持配送, 0: 不支持配送
    public int delivery_dist;//配送距离 (米)
    public int delivery_fee;//配送费
    public int free_delivery_threshold;//免配送费门槛
    public int deliver_level;//加急程度, 0: 普通, 1: 加急
    public double lat;
    public double lng;
    public int distance; //：当前用户位置距离门店的距离，单位：米.当位置有一个为0时，distance为0
}
