/*
 * Lazily created process-wide instance of a ChangeObservable: getInstance creates it on the first
 * call and returns that same object afterwards.
 */
package com.cl253.smssdk.util.http;

import com.cl253.smssdk.util.observable.ChangeObservable;

/**
 * 网络请求状态的被观察者，数据为 HttpRequestUtilObser.HttpInfoBean
 */
public class HttpObservable extends ChangeObservable {

	private static HttpObservable observable = null;

	public static HttpObservable getInstance() {
		if (observable == null) {
			observable = new HttpObservable();
		}
		return observable;
	}
}
