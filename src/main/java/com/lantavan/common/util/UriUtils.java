package com.lantavan.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.lantavan.common.R;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * App links are scheme://host/path?query, with scheme and host from R.string.app_scheme and
 * R.string.app_host.
 */
public class UriUtils {

    public static String getUri(Context context, int pathRes) {
        return context.getString(R.string.app_scheme) + "://" + context.getString(R.string.app_host)
                + context.getString(pathRes);
    }

    /**
     * http(s) links open in the in-app web page; any other link is handed to this app's own
     * activities and ignored when none takes it.
     */
    public static void open(Context context, String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            openUrl(context, link);
        } else {
            startInApp(context, uri);
        }
    }

    public static void openLink(Context context, String link) {
        open(context, link);
    }

    public static void openUri(Context context, String link) {
        open(context, link);
    }

    /**
     * Opens the url in the in-app web page (app link /web?url=...).
     */
    public static void openUrl(Context context, String url) {
        Uri uri = new Uri.Builder()
                .scheme(context.getString(R.string.app_scheme))
                .authority(context.getString(R.string.app_host))
                .path("/web")
                .appendQueryParameter("url", url)
                .build();
        startInApp(context, uri);
    }

    private static void startInApp(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(context.getPackageName());
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void dial(Activity activity, String phone) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /**
     * Hands the apk to the installer through this app's FileProvider.
     */
    public static void installApk(Activity activity, String path) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * The query parameter names; empty for an opaque uri.
     */
    public static Set<String> getQueryNames(Uri uri) {
        if (uri.isOpaque()) {
            return Collections.emptySet();
        }
        return uri.getQueryParameterNames();
    }

    public static Set<String> getQueryParameterNames(Uri uri) {
        return getQueryNames(uri);
    }
}
