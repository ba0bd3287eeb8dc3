/*
 * Defines the app's file directory as the inherited SAVE_DIR plus /file.
 */
package cn.selvolio.mall.util;

import com.lantavan.common.util.StoragePaths;

/**
 * 需要存储文件的路径
 */
public class AppHelper extends StoragePaths{
    public static final String FILE_DIR = SAVE_DIR + "/file";


}
