/*
 * Lazily created singleton that passes one data object to each registered ChangeObserListener
 * while holding its own monitor.
 */
package com.cl253.smssdk.util.observable;

/**
 * 数据发生改变的被观察者
 */
public class ChangeObservable extends Observable {

	private static ChangeObservable observable = null;

	public static ChangeObservable getInstance() {

		if (observable == null) {
			observable = new ChangeObservable();
		}
		return observable;

	}

	/**
	 * @param data
	 *            传递进来的数据
	 */
	public void notifyOnChange(Object data) {
		synchronized (this) {
			Object[] listeners = super.getVector().toArray();
			// Iterates a snapshot backwards, so the most recently added listener is called first.
			for (int i = listeners.length - 1; i >= 0; i--) {
				((ChangeObserListener) listeners[i]).onObserChange(data);
			}
		}
	}

}
