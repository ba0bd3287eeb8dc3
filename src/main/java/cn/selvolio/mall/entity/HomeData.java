/*
 * Home page payload grouped by section: banners, two icon groups (service and icon), hot and kill
 * activities, guessed-like goods, categories each carrying their own goods, and two article lists.
 */
package cn.selvolio.mall.entity;

import java.util.List;

public class HomeData {
    public List<Banner> banner;
    public HomeIcon homeService;
    public HomeIcon homeIcon;
    public ActivityInfo hot;
    public ActivityInfo kill;
    public List<GoodsItem> guessLike;
    public List<HomeCategory> homeCategories;
    public List<HealthArticle> healthArticles;

    public List<HealthArticle> headArticles;
    /**
     * One home category with its display fields and the goods listed under it.
     */
    public static class HomeCategory {
        public String type_id;
        public String type_name;
        public String type_image;
        public int type_sequence;
        public String type_sub_name;
        public String type_sub_image;
        public List<GoodsItem> list;
    }

    /**
     * Icon group with a background image and entries; each SubConfig carries image, title, link,
     * text color, name, ordering number, and validity and deletion flags.
     */
    public static class HomeIcon {
        public String id;
        public String name;
        public boolean valid;
        public String bg_img;
        public String merchant_id;
        public List<SubConfig> sub_config;

        public static class SubConfig {
            public String id;
            public String img;
            public String title;
            public String hot_link;
            public String text_color;
            public String name;
            public int icon_sequence;
            public boolean valid;
            public boolean del_flag;

        }
    }

}
