/*
 * Absolute paths on external storage, computed once when the class loads; the app's own paths sit
 * under ROOT_DIR, and nothing here creates the directories or checks that storage is mounted.
 */
package com.lantavan.common.util;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    public static final File CAMERA_DIR = new File(Environment
            .getExternalStorageDirectory() + "/DCIM/Camera");

    /**
     * 存放APP文件的路径
     */
    public static final String ROOT_DIR = Environment
            .getExternalStorageDirectory().getPath() + "/selvolio";

    public static final String ID_FILE = ROOT_DIR + "/.id";

    public static final String LOG_DIR = ROOT_DIR + "/log";

    public static final String TEMP_DIR = ROOT_DIR + "/temp";

    /**
     * 存放APP长期保存文件的路径，位于 ROOT_DIR 下
     */
    public static final String SAVE_DIR = ROOT_DIR + "/save";
}
