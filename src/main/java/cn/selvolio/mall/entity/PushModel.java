package cn.selvolio.mall.entity;

public class PushModel {
    /**
     * Marks a push that carries a URL to open.
     */
    public static final String ACTION_PAGE = "open_page"; //包含Jump URL

    public String id; //ID
    public String title;//: 标题
    public String content;//: 通知内容
    public String url;
    public String params; //json,参数
    public String forType; //用户群体与渠道

}
