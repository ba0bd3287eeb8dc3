/*
 * Collects a url, a method, query params, headers and a JSON body, then build() turns them into an
 * OkHttp Request. Params and headers are kept in lists, so repeated names are sent in the order
 * they were added; setHeader and setParams are the forms that replace. The body is either
 * regenerated from bodyFields by addBodyParam and addUser, or set directly from any object by
 * setBody. A later addBodyParam rebuilds the body from bodyFields alone and drops whatever setBody
 * wrote. The url must be set before build(), because the query is appended to it.
 */
package com.lantavan.common.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 请求描述: url、方法、query 参数、JSON 请求体和请求头, 由 build() 生成 OkHttp 的 Request
 */
public class BaseRequest {

    protected String url;
    protected String method = "GET";
    protected String contentType;
    protected String body;
    protected List<Param> params = new ArrayList<>();

    private List<Header> headerList = new ArrayList<>();
    /**
     * Passing true makes fastjson keep insertion order, so body fields serialize in the order they
     * were added.
     */
    private JSONObject bodyFields = new JSONObject(true);

    public BaseRequest() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBasePath(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void addHeader(String name, String value) {
        headerList.add(new Header(name, value));
    }

    /**
     * 替换同名的请求头
     */
    public void setHeader(String name, String value) {
        Iterator<Header> iterator = headerList.iterator();
        while (iterator.hasNext()) {
            // The match ignores case, so setHeader("content-type", …) also removes an earlier
            // "Content-Type". Removing through the iterator avoids a
            // ConcurrentModificationException.
            if (iterator.next().getName().equalsIgnoreCase(name)) {
                iterator.remove();
            }
        }
        addHeader(name, value);
    }

    public void addParam(String name, String value) {
        params.add(new Param(name, value));
    }

    public void addParams(Map<String, String> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            addParam(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 替换全部 query 参数
     */
    public void setParams(Map<String, String> map) {
        params.clear();
        addParams(map);
    }

    /**
     * 写入 JSON 请求体的一个字段
     */
    public void addBodyParam(String name, String value) {
        // A field with the same name is overwritten, and the whole body string is regenerated on
        // every call.
        bodyFields.put(name, value);
        body = bodyFields.toJSONString();
    }

    /**
     * 把对象的字段写入 JSON 请求体
     */
    public void addUser(Object user) {
        // JSON.toJSON turns a bean into a JSONObject; for a value that does not become an object,
        // such as a String, the cast throws ClassCastException.
        bodyFields.putAll((JSONObject) JSON.toJSON(user));
        body = bodyFields.toJSONString();
    }

    public void setBody(Object body) {
        this.body = JSON.toJSONString(body);
    }

    /**
     * 按加入顺序拼成 "a=1&b=2", 值为 null 的参数不出现
     */
    public String buildQuery(boolean encode) {
        StringBuilder builder = new StringBuilder();
        for (Param param : params) {
            // Example: params a=1, b=null and c="x y" with encode set give "a=1&c=x+y"; URLEncoder
            // turns the space into a plus sign, and names are never encoded.
            if (param.getValue() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(param.getName()).append("=")
                    .append(encode ? encode(param.getValue()) : param.getValue());
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * GET、DELETE 只带 query; POST、PUT 另带请求体
     */
    public Request build() {
        String fullUrl = url;
        String query = buildQuery(true);
        if (query.length() > 0) {
            fullUrl += (fullUrl.contains("?") ? "&" : "?") + query;
        }

        Request.Builder builder = new Request.Builder().url(fullUrl);
        for (Header header : headerList) {
            // OkHttp rejects null header values, so a null value is sent as an empty string.
            builder.addHeader(header.getName(), header.getValue() == null ? "" : header.getValue());
        }

        if ("POST".equals(method) || "PUT".equals(method)) {
            // The content type defaults to application/json. A null body is sent as an empty body,
            // because OkHttp requires a body for POST and PUT.
            MediaType mediaType = MediaType.parse(contentType == null ? "application/json" : contentType);
            builder.method(method, RequestBody.create(mediaType, body == null ? "" : body));
        } else {
            // Every method other than POST and PUT, DELETE included, is sent without a body;
            // OkHttp does not allow one for GET.
            builder.method(method, null);
        }
        return builder.build();
    }
}
