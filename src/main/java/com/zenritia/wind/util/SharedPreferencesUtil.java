/*
 * Reads and writes single boolean settings in a named private preferences file; setBoolean uses
 * commit, so the write has finished when it returns.
 */
package com.zenritia.wind.util;

import android.content.Context;

/**
 * 保存简单的设置项
 */
public class SharedPreferencesUtil {

    public static void setBoolean(Context context, String file, String key, boolean value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
