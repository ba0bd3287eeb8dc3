/*
 * Holds one promotional activity with its type, name, end date, zone image and listed goods.
 */
package cn.selvolio.mall.entity;

import java.util.List;

public class ActivityInfo {
    public String activity_id;
    public String activity_type;//GROUP: 拼团; KILL: 秒杀
    public String name;
    public String end_date;
    public String zone_img;
    public List<GoodsItem> merchandises;
}
