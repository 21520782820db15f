/*
 * Static wrappers that pass tag and message unchanged to android.util.Log at info, debug and error
 * level.
 */
package com.cl253.smssdk.util;

import android.util.Log;

/**
 * 日志输出
 */
public class MLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
