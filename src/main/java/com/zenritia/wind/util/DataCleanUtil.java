/*
 * Sums and empties the app's cache directories. The internal cache is always included, and the
 * external cache only while external storage reports mounted, so measuring and clearing cover the
 * same directories. getTotalCacheSize adds up file lengths recursively through getFolderSize and
 * formats the total through getFormatSize. clearAllCache empties both directories through
 * deleteDir.
 */
package com.zenritia.wind.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存大小计算与清除（内部缓存和外部缓存目录）
 */
public class DataCleanUtil {

    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    // 删除目录下的内容，目录本身保留
    private static void deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    deleteDir(child);
                }
                // Runs after the recursive call, so a subdirectory is already empty when it is
                // deleted; File.delete does not remove a non-empty directory.
                child.delete();
            }
        }
    }

    private static long getFolderSize(File file) {
        long size = 0;
        if (file != null && file.listFiles() != null) {
            for (File child : file.listFiles()) {
                // A directory adds the total of its contents rather than its own length.
                size += child.isDirectory() ? getFolderSize(child) : child.length();
            }
        }
        return size;
    }

    // 格式化为 K / KB / MB / GB
    private static String getFormatSize(double size) {
        // Example: 1536 bytes gives 1.5 kilobytes, which is under one megabyte, so the result is
        // "1.50KB"; anything under 1024 bytes gives "0K".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }
}
