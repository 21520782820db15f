/*
 * Starts an AsyncTask on the shared thread-pool executor, so several tasks may run at the same
 * time.
 */
package com.cl253.smssdk.util;

import android.os.AsyncTask;

/**
 * 公共工具
 */
public class Util {

	/**
	 * 在线程池中执行异步任务，params 作为 doInBackground 的参数
	 */
	public static void executeTask(AsyncTask<Object, Object, Object> task,
			Object... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
