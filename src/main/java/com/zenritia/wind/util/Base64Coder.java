/*
 * Encodes bytes with Android Base64 DEFAULT flags, which wrap the output into newline-separated
 * lines.
 */
package com.zenritia.wind.util;

import android.util.Base64;

/**
 * Base64编码，按行（每行76个字符）分隔，用于上传头像
 */
public class Base64Coder {

    public static String encodeLines(byte[] in) {
        return Base64.encodeToString(in, Base64.DEFAULT);
    }
}
