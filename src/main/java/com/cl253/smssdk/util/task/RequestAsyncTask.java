/*
 * Adapts AsyncTask to AsyncTaskListener: each lifecycle hook forwards to the matching listener
 * method, together with the Message given at construction, so one listener can tell its tasks
 * apart by that message.
 */
package com.cl253.smssdk.util.task;

import android.os.AsyncTask;
import android.os.Message;

/**
 * 把异步任务的各阶段交给 AsyncTaskListener
 */
public class RequestAsyncTask extends AsyncTask<Object, Object, Object> {
	private AsyncTaskListener listener;
	private Message msg;

	public RequestAsyncTask(AsyncTaskListener listener, Message msg) {
		this.listener = listener;
		this.msg = msg;
	}

	@Override
	protected void onPreExecute() {
		listener.RequestStart(msg);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Passes this task to the listener, and whatever RequestDoing returns becomes the result
		// handed to RequestEnd.
		return listener.RequestDoing(this, msg, params);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		listener.RequestUpdate(msg, values);
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.RequestEnd(msg, result);
	}
}
