/*
 * Group-buy entry: leader, stage numbers, current and maximum counts, and whether it is full.
 */
package cn.selvolio.mall.entity;

import java.util.List;

public class GroupItem {
    public String id;
    public boolean group;
    public String introduce;
    public List<Integer> stage_number;
    public String leader_name;
    public String avatar;
    public int max_number;//交易上限
    public int number;//当前已成团数量
    public boolean full; //是否拼满
}
