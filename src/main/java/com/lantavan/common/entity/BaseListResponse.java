/*
 * Holds one page of a JSON list: content keeps the raw array, getList parses it lazily into typed
 * objects, and refresh merges a newly loaded page by appending or replacing it. The element type
 * is taken from the generic superclass, so T is resolved only for a subclass that fixes it, such
 * as new BaseListResponse<Item>(){}. Once data is filled it takes precedence over content.
 */
package com.lantavan.common.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 返回Json格式举例：
 * <br/>
 * {content: [],
 * "more":true,"more_params":{...}}
 * <br/>
 */
public class BaseListResponse<T> {
    public JSONArray content;
    public HashMap<String, String> more_params;
    public JSONObject extras;
    public boolean more;
    protected Class<T> mType;

    /**
     * 用于转位对象的列表
     */
    private List<T> data;

    @SuppressWarnings("unchecked")
    public BaseListResponse() {
        // For a plain new BaseListResponse<Item>() the superclass is Object, not a
        // ParameterizedType, so mType stays null.
        if (getClass().getGenericSuperclass() instanceof ParameterizedType) {
            mType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
    }

    /**
     * Converts extras into the type given per call, which is independent of T; returns null when
     * no extras arrived.
     */
    public <T> T getExtraData(Class<T> clazz) {
        if (extras == null)
            return null;
        return JSON.toJavaObject(extras, clazz);
    }

    @JSONField(deserialize = false, serialize = false)
    public List<T> getList() {
        if (content == null && data == null) {
            data = new ArrayList<T>();
            return data;
        }

        // Reaching here with content null means data is already set, and content is parsed only
        // while data is null, so a list from setList or refresh wins over content.
        if (data == null && content.size() != 0)
            data = JSON.parseArray(content.toString(), mType);

        if (data == null)
            data = new ArrayList<T>();

        return data;
    }

    /**
     * action 为 2 时把新数据追加到列表，否则替换列表
     */
    public int refresh(int action, BaseListResponse<T> resp) {
        if (resp == null) {
            if (action != 2) {
                more = false;
                more_params = null;
                content = null;
                data = null;
                extras = null;
            }

            return 0;
        }

        more = resp.more;
        more_params = resp.more_params;
        extras = resp.extras;

        // Example: a list of 20 refreshed with action 2 and a page of 10 grows to 30 and returns
        // 10; any other action replaces the list and returns 0.
        if (action == 2) {
            getList().addAll(resp.getList());
            return resp.getList().size();

        } else {
            data = resp.getList();
            return 0;
        }
    }

    /**
     * 把数据交给Response统一处理
     */
    @JSONField(deserialize = false, serialize = false)
    public void setList(List<T> data) {
        this.data = data;
    }

    @JSONField(deserialize = false, serialize = false)
    public boolean isListEmpty() {
        return getList() == null || getList().isEmpty();
    }

    @Override
    public String toString() {
        return "BaseListResponse{" +
                "content=" + content +
                ", more_params=" + more_params +
                ", more=" + more +
                '}';
    }
}
