/*
 * Message with a type name and a fastjson JSONObject as its data.
 */
package cn.selvolio.mall.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * {"type": "", "data": {}}
 */
public class JsMessage {
    public String type;
    public JSONObject data;

}
