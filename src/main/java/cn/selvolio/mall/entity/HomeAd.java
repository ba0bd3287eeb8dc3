/*
 * Home-page advertisement made of an image and an in-app link.
 */
package cn.selvolio.mall.entity;

public class HomeAd {
    public String image;
    public String app_link;
}
