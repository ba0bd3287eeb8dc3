/*
 * Token with its domain and expiry value, all kept as strings.
 */
package cn.selvolio.mall.entity;

public class QiniuToken {
    public String token;
    public String domain;
    public String expires;
}
