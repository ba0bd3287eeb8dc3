/*
 * Banner entry: image, type, business type, merchant, hot-zone link, ordering number, validity
 * window and deletion flag.
 */
package cn.selvolio.mall.entity;

public class Banner {
    public String id;
    public String img;
    public String type;
    public String business_type;//业务类型
    public String merchant_id;
    public int icon_sequence;
    public String hot_link; //热区跳转链接
    public String start_date;
    public String end_date;
    public boolean valid;
    public String update_time;
    public boolean del_flag;
}
