/*
 * Switches the status bar to translucent and to dark icons across Android versions and vendor
 * systems. setLightStatusBar tries the MIUI extra-flag call, then the Flyme meizuFlags field, then
 * the API 23 light status bar flag. It caches the first that works in the static statusBarType,
 * and later calls to it and to clearLightStatusBar use only that path. The cache is shared
 * process-wide and never reset, and the vendor paths use reflection, turning a missing field or
 * method into false.
 */
package com.lantavan.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.IntDef;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarHelper {

    /**
     * Lint-only check: with SOURCE retention it limits annotated ints to the four type constants
     * and has no runtime effect.
     */
    @IntDef({STATUS_BAR_TYPE_DEFAULT, STATUS_BAR_TYPE_MIUI, STATUS_BAR_TYPE_FLYME, STATUS_BAR_TYPE_6_0})
    @Retention(RetentionPolicy.SOURCE)
    private @interface StatusBarType {
    }

    private static final int STATUS_BAR_TYPE_DEFAULT = 0;       // 默认值
    private static final int STATUS_BAR_TYPE_MIUI = 1;          // 小米
    private static final int STATUS_BAR_TYPE_FLYME = 2;         // 魅族
    private static final int STATUS_BAR_TYPE_6_0 = 3;           // 6.0

    /**
     * 缓存当前 ROM 状态栏做的适配.
     */
    @StatusBarType
    private static int statusBarType = STATUS_BAR_TYPE_DEFAULT;

    private static int lastKnownType = -1;

    /**
     * 状态栏下方 view 的 alpha 值.
     */
    public static float lightAlpha = -1;
    /**
     * 状态栏下方 view 的 alpha 值.
     */
    public static float darkAlpha = -1;

    @TargetApi(Build.VERSION_CODES.M)
    private static int buildFlags(Window window, int flags) {
        flags = mergeFlagIfSet(window, flags,
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
        flags = mergeFlagIfSet(window, flags,
                (View.SYSTEM_UI_FLAG_FULLSCREEN));
        flags = mergeFlagIfSet(window, flags,
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        flags = mergeFlagIfSet(window, flags,
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        flags = mergeFlagIfSet(window, flags,
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
        flags = mergeFlagIfSet(window, flags,
                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION));
        return flags;
    }

    public static int mergeFlagIfSet(Window window, int flags, int flagToMerge) {
        // Adds flagToMerge only when every bit of it is currently set on the decor view; otherwise
        // flags comes back unchanged.
        if ((window.getDecorView().getSystemUiVisibility() & flagToMerge) == flagToMerge) {
            return (flags | flagToMerge);
        }
        return flags;
    }

    public static boolean isSupportedRom() {
        // True only when RomHelper reports neither transparent nor light status bars as
        // unsupported.
        return !(RomHelper.isTransparentStatusBarUnsupported() || RomHelper.isLightStatusBarUnsupported());
    }

    public static boolean setTranslucent(Activity activity) {
        return setTranslucentWithColor(activity, Color.TRANSPARENT);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean setTranslucentWithColor(Activity activity, @ColorInt int color) {
        // Below KitKat nothing is changed; on KitKat, a ROM or device not flagged for
        // FLAG_TRANSLUCENT_STATUS also gets false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        /** 支持 4.4 以上版本沉浸式状态栏  */
        if (RomHelper.isTranslucentFlagRom() || RomHelper.isTranslucentFlagDevice()) {
            // Flagged ROMs and devices get the system translucent status bar, and color is not
            // applied on this path.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            /** 支持 5.0 以上版本沉浸式状态栏  */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                // Lets content draw under the status bar; this call replaces any system UI flags
                // set earlier.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

                // On API 23 with a supported ROM the color argument is ignored and the bar is made
                // transparent; otherwise the bar is painted with color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isSupportedRom()) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(color);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the MIUI Window.setExtraFlags(value, mask): dark sets the dark-mode bit, while false
     * passes 0 with the same mask to clear it. Any reflection failure, or a null window, returns
     * false.
     */
    public static boolean setMiuiLightStatusBar(Window window, boolean dark) {
        if (window != null) {
            Class clazz = window.getClass();
            try {
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static boolean isMiuiV5ToV8() {
        return RomHelper.isMiuiV5() || RomHelper.isMiuiV6() || RomHelper.isMiuiV7() || RomHelper.isMiuiV8();
    }

    /**
     * Returns false for a null activity or when RomHelper marks light status bars unsupported;
     * once a type is cached, only that mechanism is tried. If no probe succeeds, false is returned
     * and nothing is cached.
     */
    public static boolean setLightStatusBar(Activity activity) {
        if (activity == null) return false;
        if (RomHelper.isLightStatusBarUnsupported()) return false;
        if (statusBarType != STATUS_BAR_TYPE_DEFAULT) {
            return setLightStatusBarByType(activity, statusBarType);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (isMiuiV5ToV8() && setMiuiLightStatusBar(activity.getWindow(), true)) {
                statusBarType = STATUS_BAR_TYPE_MIUI;
                return true;
            }
            // Without the Flyme fields this returns false at field lookup, and probing moves on to
            // the API 23 flag.
            if (setFlymeLightStatusBar(activity.getWindow(), true)) {
                statusBarType = STATUS_BAR_TYPE_FLYME;
                return true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setLightStatusBarFlag(activity.getWindow(), true);
                statusBarType = STATUS_BAR_TYPE_6_0;
                return true;
            }
        }
        return false;
    }

    /**
     * Reapplies dark icons through the cached mechanism; DEFAULT or any other value yields false.
     */
    private static boolean setLightStatusBarByType(Activity activity, @StatusBarType int type) {
        if (type == STATUS_BAR_TYPE_MIUI) {
            return setMiuiLightStatusBar(activity.getWindow(), true);
        } else if (type == STATUS_BAR_TYPE_FLYME) {
            return setFlymeLightStatusBar(activity.getWindow(), true);
        } else if (type == STATUS_BAR_TYPE_6_0) {
            return setLightStatusBarFlag(activity.getWindow(), true);
        }
        return false;
    }

    public static boolean setFlymeLightStatusBar(Window window, boolean dark) {
        // The API 23 flag is set before the Flyme fields are tried, so on Flyme both mechanisms
        // are applied.
        setLightStatusBarFlag(window, dark);

        //Flyme
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // Reads the static dark-icon bit and toggles it in the window's private
                // meizuFlags; setAttributes then pushes the altered params back so the window
                // updates. Exceptions are swallowed and leave result false.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) value |= bit;
                else value &= ~bit;
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Undoes dark icons through the cached mechanism; with nothing cached it returns true without
     * touching the window, and statusBarType keeps its value.
     */
    public static boolean clearLightStatusBar(Activity activity) {
        if (activity == null) return false;
        if (statusBarType == STATUS_BAR_TYPE_DEFAULT) {
            return true;
        } else if (statusBarType == STATUS_BAR_TYPE_MIUI) {
            return setMiuiLightStatusBar(activity.getWindow(), false);
        } else if (statusBarType == STATUS_BAR_TYPE_FLYME) {
            return setFlymeLightStatusBar(activity.getWindow(), false);
        } else if (statusBarType == STATUS_BAR_TYPE_6_0) {
            return setLightStatusBarFlag(activity.getWindow(), false);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean setLightStatusBarFlag(Window window, boolean dark) {
        int result = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (!dark) result = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(buildFlags(window, result));
        return true;
    }
}
