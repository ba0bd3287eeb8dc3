/*
 * Helpers for deleting a file, adding up the size of a folder tree, and saving a bitmap as JPEG.
 * deleteFile and saveBitmap return nothing: the result of delete is not passed on, and a write
 * error is only printed.
 */
package com.lantavan.common.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /**
     * Size in bytes of every file below the folder; 0 for a missing folder.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        // listFiles returns null for a missing path or a plain file, so either gives 0. Subfolders
        // are walked recursively; for example, a 10-byte file plus a subfolder holding a 5-byte
        // file gives 15.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * Writes the bitmap as JPEG (quality 90), creating the parent folders.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The quality runs from 0 to 100; 90 keeps most detail and still compresses.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    // Closing in finally releases the file descriptor even when compress throws.
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
