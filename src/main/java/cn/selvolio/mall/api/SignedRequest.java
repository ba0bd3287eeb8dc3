/*
 * Extends BaseRequest with the app's device, version, token and channel headers, plus a signature
 * header computed when build() runs. The constructor records most header pairs twice: once on the
 * request and once in a local list that feeds the signature. signRequest joins request-id and
 * time, the URL path below the API base path, the sorted recorded headers, the query, and either
 * sorted form params or the body, then signs that string with the user's secret. Because signing
 * happens inside build(), the URL, parameters and body must all be set before build() is called.
 */
package cn.selvolio.mall.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import okhttp3.Request;

import cn.selvolio.mall.BaseApp;

import com.alibaba.fastjson.JSON;
import com.lantavan.common.http.BaseRequest;
import com.lantavan.common.http.Header;
import com.lantavan.common.http.Param;
import com.lantavan.common.util.ValidateUtil;
import com.lantavan.common.util.DeviceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

public class SignedRequest extends BaseRequest {

    /**
     * Path of the API base URL, here /api, which is cut from request paths before signing. If
     * parsing fails it stays null, and paths are then signed in full.
     */
    private static String basePath = null;
    private String requestId;
    private String requestTime;

    /**
     * Only headers added to this list are signed by name. request-id and client-request-time are
     * sent as headers and signed on their own line, while source is sent but not signed.
     */
    private final ArrayList<Header> headers = new ArrayList<>();

    static {
        try {
            basePath = Uri.parse("https://www.market-backend.example/api").getPath();
        } catch (Exception e) {

        }
    }

    public SignedRequest() {
        super();

        setContentType("application/json");

        Context context = BaseApp.getContext();

        addHeader("version", "2");
        headers.add(new Header("version", "2"));

        addHeader("app-version", DeviceUtil.getAppVersion(context));
        headers.add(new Header("app-version", DeviceUtil.getAppVersion(context)));

        addHeader("device", DeviceUtil.getDeviceId(context));
        headers.add(new Header("device", DeviceUtil.getDeviceId(context)));


        addHeader("screen-width", DeviceUtil.getScreenWidth() + "");
        headers.add(new Header("screen-width", DeviceUtil.getScreenWidth() + ""));


        addHeader("screen-height", DeviceUtil.getScreenHeight() + "");
        headers.add(new Header("screen-height", DeviceUtil.getScreenHeight() + ""));

        addHeader("platform", "1");
        headers.add(new Header("platform", "1"));

        addHeader("os-version", DeviceUtil.getOsVersion());
        headers.add(new Header("os-version", DeviceUtil.getOsVersion()));

        addHeader("model", DeviceUtil.getModel());
        headers.add(new Header("model", DeviceUtil.getModel()));


        addHeader("access-token", AccountManager.getInstance().getUser().token);
        headers.add(new Header("access-token", AccountManager.getInstance().getUser().token));

        String channel;
        // If the manifest has no meta-data bundle, the lookup throws and the channel becomes
        // "channel". A missing key returns null instead.
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            channel = applicationInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            channel = "channel";
            e.printStackTrace();
        }

        addHeader("channel", channel);
        headers.add(new Header("channel", channel));




        requestId = UUID.randomUUID().toString();
        addHeader("request-id", requestId);

        // The timestamp carries milliseconds and a numeric zone offset. It is both sent as a
        // header and signed, so both use this one stored value.
        requestTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").format(new Date(System.currentTimeMillis()));
        addHeader("client-request-time", requestTime);

        addHeader("source", "grocer-app");
    }

    /**
     * Any exception while building the string is printed and swallowed, and no signature header is
     * set.
     */
    private void signRequest() {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("SIGN_PREFIX_PLACEHOLDER");
            builder.append("\n");

            builder.append(String.format("request-id=%s@client-request-time=%s\n", requestId, requestTime));

            // Only the URL path is signed, lower-cased, with everything up to and including the
            // base path removed. For example, /api/User/Address/list becomes /user/address/list.
            if (!TextUtils.isEmpty(url)) {
                String path = Uri.parse(url).getPath();
                if (path != null) {
                    if (!TextUtils.isEmpty(basePath)) {
                        int index = path.indexOf(basePath);
                        if (index >= 0)
                            path = path.substring(index + basePath.length());
                    }

                    builder.append(path.toLowerCase());
                }
            }

            builder.append("+");


            // Sorting by name makes the signed string independent of the order in which headers
            // were added. An empty or null value is signed as nothing after "name=".
            Collections.sort(headers, new Comparator<Header>() {
                @Override
                public int compare(Header item1, Header item2) {
                    return item1.getName().compareTo(item2.getName());
                }
            });

            StringBuilder content = new StringBuilder();
            for (Header header :
                headers) {
                String value = TextUtils.isEmpty(header.getValue()) ? "" : header.getValue();
                content.append(header.getName()).append("=").append(value).append("&");
            }

            // Drops the trailing "&", leaving name=value&...&name=value.
            if (content.toString().endsWith("&"))
                content.deleteCharAt(content.length() - 1);

            builder.append(content);
            builder.append("+");
            // The query string from BaseRequest follows the second "+".
            builder.append(buildQuery(true));

            // Multipart requests sign their non-empty form params sorted by name. All other
            // content types sign the raw body string, which for JSON is what setBody produced.
            if ("multipart/form-data".equals(contentType)) {
                Collections.sort(params, new Comparator<Param>() {
                    @Override
                    public int compare(Param paramItem1, Param paramItem2) {
                        return paramItem1.getName().compareTo(paramItem2.getName());
                    }
                });

                for (Param param : params) {
                    if (!TextUtils.isEmpty(param.getValue())) {
                        builder.append(param.getName()).append("=").append(param.getValue()).append("&");
                    }
                }

                if (builder.toString().endsWith("&"))
                    builder.deleteCharAt(builder.length() - 1);

            } else {
                if (!TextUtils.isEmpty(body))
                    builder.append(this.body);
            }

            builder
                    .append("\n")
                    .append("SIGN_KEY_PLACEHOLDER");

            // A user without a secret signs with a fixed fallback secret.
            String secret = AccountManager.getInstance().getUser().secret;
            if (TextUtils.isEmpty(secret)) {
                secret = "DEFAULT_SECRET_PLACEHOLDER";
            }

            setHeader("signature", ValidateUtil.sign(builder.toString(), secret));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Request build() {
        // Signing runs here, after every URL, param and body change, because the signature covers
        // all of them.
        signRequest();
        return super.build();
    }

    public ArrayList<Header> getHeaders() {
        return headers;
    }

    @Override
    public void setBody(Object json) {
        // Any object is serialized to JSON with fastjson, so the exact string sent is also the one
        // signed.
        body = JSON.toJSONString(json);
    }

}
