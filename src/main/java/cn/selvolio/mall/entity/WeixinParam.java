/*
 * Payment parameters: hzid, prepay id, timestamp, sign and nonce string.
 */
package cn.selvolio.mall.entity;

public class WeixinParam {
    public String hzid;
    public String prepayid;
    public String timestamp;
    public String sign;
    public String noncestr;
}
