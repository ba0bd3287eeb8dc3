package com.lantavan.common.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lantavan.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions a BaseActivity needs; the activity's start continues once the answer
 * arrives, whatever the user chose.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 1001;

    private final Activity activity;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null when every permission is already granted; otherwise asks for the missing ones
     * and returns the helper that handles the answer.
     */
    public static PermissionHelper request(Activity activity, Permission[] permissions) {
        List<String> missing = new ArrayList<>();
        for (Permission permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission.permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission.permission);
            }
        }
        if (missing.isEmpty()) {
            return null;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return new PermissionHelper(activity);
    }

    public boolean handleResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        ((BaseActivity) activity).initActivity();
        return true;
    }
}
