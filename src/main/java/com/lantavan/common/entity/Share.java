/*
 * Share payload mapped by fastjson: the JSON keys desc and url fill brief and shareUrl, while the
 * other fields use their own names. It implements Serializable, so instances can be written with
 * Java serialization.
 */
package com.lantavan.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class Share implements Serializable {
    public String thumb;
    public String title;
    @JSONField(name = "desc")
    public String brief;
    @JSONField(name = "url")
    public String shareUrl;
    public String thumb_local_path;

    @Override
    public String toString() {
        return "Share{" +
                "thumb='" + thumb + '\'' +
                ", title='" + title + '\'' +
                ", brief='" + brief + '\'' +
                ", shareUrl='" + shareUrl + '\'' +
                ", thumb_local_path='" + thumb_local_path + '\'' +
                '}';
    }
}
