/*
 * Plain pair of longitude and latitude held as doubles.
 */
package cn.selvolio.mall.entity;

public class Location {
    public double longitude;
    public double latitude;
}
