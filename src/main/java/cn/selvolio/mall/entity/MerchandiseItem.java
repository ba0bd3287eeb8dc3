/*
 * Group-buy merchandise as listed, with prices, member avatars and a status code turned into
 * display text.
 */
package cn.selvolio.mall.entity;

import java.util.List;

public class MerchandiseItem {

    public String id;//团ID
    public String start_time;
    public String expiration_time;
    public String status; //UNDERWAY: 拼团中; SELLOUT: 已抢完; FINISHED: 已完成
    public String image;
    public String introduce;
    public String goods_name;
    public String goods_description;
    public int all_count;
    public int group_price;
    public int min_number;
    public List<String> avatars;
    public int price;

    public String getStatusStr() {
        // UNDERWAY and SELLOUT get their own text; any other status, including FINISHED or null,
        // gets the finished text.
        if ("UNDERWAY".equals(status)) {
            return "去拼团";
        } else if ("SELLOUT".equals(status)) {
            return "已抢完";
        } else {
            return "已结束";
        }
    }

}
