/*
 * Each call fetches the context's default preferences anew. Writes use apply, so a value can be
 * read back at once while the disk write finishes in the background. getObject and getList parse
 * what putObject and putList stored as fastjson text under the same key, and they return null when
 * the key is absent.
 */
package com.lantavan.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * The context's default SharedPreferences; objects and lists are stored as JSON text.
 */
public class PrefUtil {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply never reports a failure. The caller gets no result.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Null when the key is absent.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * 0 when the key is absent.
     */
    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Null when the key is absent.
     */
    public static <T> T getObject(Context context, String key, Class<T> clazz) {
        String json = getString(context, key);
        // The class passed in must match what was stored, since fastjson maps the JSON fields onto
        // it.
        return json == null ? null : JSON.parseObject(json, clazz);
    }

    public static void putObject(Context context, String key, Object value) {
        putString(context, key, JSON.toJSONString(value));
    }

    /**
     * Null when the key is absent.
     */
    public static <T> List<T> getList(Context context, String key, Class<T> clazz) {
        String json = getString(context, key);
        // Each array element is parsed as clazz.
        return json == null ? null : JSON.parseArray(json, clazz);
    }

    public static <T> void putList(Context context, String key, List<T> list) {
        putString(context, key, JSON.toJSONString(list));
    }

    /**
     * Removing a key makes the getters return their absent-key values again.
     */
    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
