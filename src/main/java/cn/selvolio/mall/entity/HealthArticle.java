/*
 * Article summary with title, image and a position code choosing the screen that shows it.
 */
package cn.selvolio.mall.entity;

public class HealthArticle {
    public String id;
    public String article_id;
    public String title;
    public String description;
    public String position;//HEALTH: 健康界面；ABOUT: 产品了解界面
    public String image;
    public String create_time;
}
