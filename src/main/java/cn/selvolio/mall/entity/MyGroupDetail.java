/*
 * Detail of a group the user is in, adding price, stage, rules, image and members to the list
 * item; each member carries an avatar and a me flag.
 */
package cn.selvolio.mall.entity;

import java.util.List;

public class MyGroupDetail extends MyGroupItem {
    public int price;
    public int stage;
    public String goods_name;
    public int min_number;
    public String delivery_time;
    public List<String> rules;
    public String image;
    public int low_price;

    public List<MemberDtos> member_dtos;

    public static class MemberDtos {
        public String id;
        public String avatar;
        public boolean me;
    }
}
