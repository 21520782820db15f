package com.zenritia.wind.util;

import android.content.Context;

/**
 * 保存简单的设置项
 */
public class SharedPreferencesUtil {

    public static void setBoolean(Context context, String file, String key, boolean value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
