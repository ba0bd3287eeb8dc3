/*
 * Reads screen size, system bar heights, and app and device facts, and switches the status and
 * navigation bars between their normal and see-through window modes. The forms without a context
 * read Resources.getSystem(), not an activity's resources. Bar changes either set window flags or
 * flip decor view system UI bits through setSystemUiFlag, which leaves the other bits as they
 * were. The see-through status bar and the dark status icons are handed off to StatusBarHelper.
 */
package com.lantavan.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen, system bar and device facts. The forms without a context read the system resources.
 */
public class DeviceUtil {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    private static int getSystemDimension(String name) {
        Resources resources = Resources.getSystem();
        // getIdentifier returns 0 when the system defines no such dimension, so a missing name
        // yields 0 instead of a Resources.NotFoundException.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }

    /**
     * True when the real display is larger than the area given to apps, i.e. a navigation bar
     * takes the difference.
     */
    public static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        // getRealMetrics includes the system decorations and getMetrics leaves them out. For
        // example, a real height of 2340 against a usable 2200 gives true, and the width test
        // catches a bar shown at the side in landscape.
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }

    /**
     * True when the content is laid out under the status bar.
     */
    public static boolean isTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        // Either of the two ways of drawing under the status bar counts: the older translucent
        // window flag or the layout-fullscreen UI bit.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
    }

    public static void setTranslucentStatus(Activity activity, boolean translucent) {
        if (translucent) {
            StatusBarHelper.setTranslucent(activity);
        } else {
            // Both the flag and the bit are cleared, so whichever way turned the mode on is
            // undone.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            setSystemUiFlag(activity.getWindow(), View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, false);
        }
    }

    public static void setStatusBarTransparent(Activity activity, boolean transparent) {
        setTranslucentStatus(activity, transparent);
    }

    public static void setStatusBarDarkIcons(Activity activity, boolean dark) {
        if (dark) {
            StatusBarHelper.setLightStatusBar(activity);
        } else {
            StatusBarHelper.clearLightStatusBar(activity);
        }
    }

    public static void setNavigationBarTransparent(Activity activity, boolean transparent) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The hide-navigation layout bit follows the argument; turning it off clears only this
            // bit and leaves the other settings from the branch below.
            setSystemUiFlag(window, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, transparent);
            if (transparent) {
                setSystemUiFlag(window, View.SYSTEM_UI_FLAG_LAYOUT_STABLE, true);
                // setNavigationBarColor only has an effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                // is set, so the flag is added first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        } else if (transparent) {
            // Before Lollipop there is no bar colour to set, so a translucent navigation bar is
            // the only choice.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    private static void setSystemUiFlag(Window window, int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Example: flags 0x0500 with flag 0x0200 turned on become 0x0700; flags 0x0500 with flag
        // 0x0100 turned off become 0x0400.
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The versionName of this app.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details; versionName is null when the manifest
            // declares none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID is a 64-bit hex string; since Android 8 it differs per app signing key and
        // per user, and a factory reset changes it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
