package com.cl253.smssdk.util.task;

import android.os.Message;

/**
 * 异步任务各阶段的回调
 */
public interface AsyncTaskListener {

	/** 任务开始前，主线程 */
	public void RequestStart(Message msg);

	/** 后台线程执行，args 为任务参数 */
	public Object RequestDoing(RequestAsyncTask task, Message msg,
			Object... args);

	/** 进度更新，主线程 */
	public void RequestUpdate(Message msg, Object... values);

	/** 任务结束，主线程 */
	public void RequestEnd(Message msg, Object result);
}
