/*
 * One group the user is in as listed: product, team id and status, share title, activity, member
 * limits, cash back, leader, schedule and formed count.
 */
package cn.selvolio.mall.entity;

public class MyGroupItem {

    public String id;
    public String img;
    public int group_price;
    public String status;
    public String expiration_time;
    public String merchandise_name;
    public String team_id;
    public String team_status;
    public String share_title;
    public String activity_id;
    public int min_numer;
    public int max_number;
    public int cash_back;
    public String leader;
    public int schedule;
    public String detail_img;
    public int number;//已经成团数量
}
