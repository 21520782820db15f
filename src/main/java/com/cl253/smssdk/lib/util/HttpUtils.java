/*
 * Posts params as JSON text to a server path on a new thread and reports the outcome on the main
 * thread. The worker sends exactly one message, whose obj is the parsed JSONObject or null. The
 * main-looper Handler turns null into requestFail and anything else into requestSuccess.
 */
package com.cl253.smssdk.lib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cl253.smssdk.util.MLog;
import com.cl253.smssdk.util.http.HttpRequestUtil;

import org.json.JSONObject;

/**
 * 与SDK服务器通信
 */
public class HttpUtils {
	private static final String TAG = HttpUtils.class.getSimpleName();

	/**
	 * 请求结果回调，在主线程执行
	 */
	public interface RequestCallback {
		void requestSuccess(JSONObject json);

		void requestFail();
	}

	/**
	 * 服务器地址取自系统属性 smssdk.server，未设置时为本机
	 */
	private static String getServerUrl() {
		// The path is concatenated as is, so the base must end with any separator the path lacks.
		return System.getProperty("smssdk.server", "http://localhost:8253/");
	}

	/**
	 * 在后台线程把参数以JSON文本POST到服务器，应答解析为JSON后回调
	 * 
	 * @param context
	 * @param path
	 *            相对服务器地址的路径
	 * @param params
	 *            请求参数
	 * @param callback
	 *            回调
	 */
	public static void request(final Context context, final String path,
			final JSONObject params, final RequestCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					callback.requestSuccess((JSONObject) msg.obj);
				} else {
					callback.requestFail();
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				JSONObject json = null;
				byte[] data = HttpRequestUtil.httpPost(context, getServerUrl()
						+ path, params.toString());
				try {
					if (data != null) {
						// A null reply, a decoding error or non-JSON text all leave json null,
						// which becomes a failure callback.
						json = new JSONObject(new String(data, "UTF-8"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				MLog.i(TAG, "request " + path + " result =" + json);
				handler.obtainMessage(0, json).sendToTarget();
			}
		}.start();
	}
}
