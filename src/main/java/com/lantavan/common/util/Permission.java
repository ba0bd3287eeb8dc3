/*
 * Maps each app permission constant to its manifest string, which PermissionHelper reads through
 * the package-private field.
 */
package com.lantavan.common.util;

import android.Manifest;

/**
 * Runtime permissions, each with its manifest name.
 */
public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION);

    final String permission;

    Permission(String permission) {
        this.permission = permission;
    }
}
