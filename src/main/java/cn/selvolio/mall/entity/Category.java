/*
 * Product category with name, image, subtitle parts and ordering number; isSelected is transient,
 * so Java serialization skips it, and Sub holds only an id and name.
 */
package cn.selvolio.mall.entity;

import java.io.Serializable;

public class Category implements Serializable {
    public String id;
    public String name;
    public String image;
    public String sub_name;
    public String sub_image;
    public int type_sequence;

    public transient boolean isSelected;
    public static class Sub {
        public String id;
        public String name;
    }
}
