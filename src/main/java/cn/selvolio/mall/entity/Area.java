/*
 * Area record of code, name, initial letter and an is_title flag.
 */
package cn.selvolio.mall.entity;

public class Area {
    public String code;
    public String name;
    public String initial;
    public boolean is_title;

}
