/*
 * Address search result; location packs longitude and latitude into one comma-separated string
 * that Address.buildBySearchAddress splits.
 */
package cn.selvolio.mall.entity;

import java.io.Serializable;

public class SearchAddress implements Serializable {
    public String id;
    public String type;
    public String location; //经纬度 ",",分隔
    public String name;
    public String adname;
    public String address;
    public String pname;//省份
    public String cityname;
}
