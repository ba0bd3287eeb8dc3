package com.lantavan.common.util;

import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ROM and device checks for StatusBarHelper, read from system properties and Build fields.
 */
public class RomHelper {

    private static String getProperty(String name) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Object value = clazz.getMethod("get", String.class).invoke(null, name);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isMiui(String version) {
        return version.equals(getProperty("ro.miui.ui.version.name"));
    }

    public static boolean isMiuiV5() {
        return isMiui("V5");
    }

    public static boolean isMiuiV6() {
        return isMiui("V6");
    }

    public static boolean isMiuiV7() {
        return isMiui("V7");
    }

    public static boolean isMiuiV8() {
        return isMiui("V8");
    }

    /**
     * Flyme before 8, whose status bar only takes the KitKat translucent flag.
     */
    public static boolean isTranslucentFlagRom() {
        Matcher matcher = Pattern.compile("Flyme[^0-9]*(\\d+)").matcher(String.valueOf(Build.DISPLAY));
        return matcher.find() && Integer.parseInt(matcher.group(1)) < 8;
    }

    /**
     * Essential Phone before Android O, which draws no transparent status bar.
     */
    public static boolean isTranslucentFlagDevice() {
        return "Essential Products".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * ZUK Z1 and ZTE C2016 ignore a transparent status bar color.
     */
    public static boolean isTransparentStatusBarUnsupported() {
        return "ZUK Z1".equals(Build.MODEL) || "ZTE C2016".equals(Build.MODEL);
    }

    /**
     * ZTE C2016 has no light status bar mode.
     */
    public static boolean isLightStatusBarUnsupported() {
        return "ZTE C2016".equals(Build.MODEL);
    }
}
