package com.cl253.smssdk.util.observable;

/**
 * 数据改变通知接口
 */
public interface ChangeObserListener {

	/** 数据发生改变时回调 */
	public void onObserChange(Object data);

}
