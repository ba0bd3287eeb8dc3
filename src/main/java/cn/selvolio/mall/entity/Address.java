/*
 * Holds a delivery address and fills its coordinates, building name, text address, city and area
 * fields from one of three location sources: a device location fix, a map point of interest, or an
 * address search result. Each build method overwrites only the fields it sets, so id, uid,
 * user_name, mobile, floor and the flags keep their values.
 */
package cn.selvolio.mall.entity;

import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.PoiItem;

import java.io.Serializable;

public class Address implements Serializable {
    public String id;
    public String uid;
    public String name;//建筑
    public String user_name;
    public String floor;
    public String gender;
    public String mobile;
    public String address;//详细地址
    public String detail;//地址详细
    public String area_name;
    public String area_code;
    public String update_time;
    public boolean checked;
    public boolean del_flag;

    public double longitude;
    public double latitude;
    public String cityName;

    public void buildByAmapLocation(AMapLocation aMapLocation) {
        longitude = aMapLocation.getLongitude();
        latitude = aMapLocation.getLatitude();
        name = aMapLocation.getPoiName();
        address = aMapLocation.getAddress();
        cityName = aMapLocation.getCity();
        area_code = aMapLocation.getCityCode();
        area_name = aMapLocation.getDistrict();
    }

    public void buildByPoiItem(PoiItem item) {
        longitude = item.getLatLonPoint().getLongitude();
        latitude = item.getLatLonPoint().getLatitude();
        name = item.getTitle();
        // The text address is city, district and snippet joined with no separator between them.
        address = item.getCityName() + item.getAdName() + item.getSnippet();
        cityName = item.getCityName();
        area_code = item.getCityCode();
        area_name = item.getAdName();
    }


    public void buildBySearchAddress(SearchAddress address) {
        try {
            // location is longitude then latitude split on a comma, e.g. "116.4,39.9" gives
            // longitude 116.4 and latitude 39.9; any parse or index failure is swallowed, leaving
            // each coordinate not yet parsed at its previous value.
            longitude = Double.parseDouble(address.location.split(",")[0]);
            latitude = Double.parseDouble(address.location.split(",")[1]);
        } catch (Exception e) {
        }

        name = address.name;
        this.address = "";
        if (!TextUtils.isEmpty(address.pname)) {
            this.address += address.pname;
        }
        // City is skipped when it equals the province, so pname "A", cityname "A" and address
        // "Road 1" give "ARoad 1" rather than "AARoad 1".
        if (!TextUtils.isEmpty(address.cityname) && !address.cityname.equals(address.pname)) {
            this.address += address.cityname;
        }
        this.address += address.address;
        cityName = address.cityname;
        area_name = address.adname;
    }




}
