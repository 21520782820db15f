/*
 * Keeps a duplicate-free Vector of listeners, rejects null on add, and locks add and delete on the
 * instance; getVector returns the live Vector itself.
 */
package com.cl253.smssdk.util.observable;

import java.util.Vector;

public abstract class Observable {
	private Vector<ChangeObserListener> vector;

	public Observable() {

		this.vector = new Vector<ChangeObserListener>();

	}

	public synchronized void addObserver(ChangeObserListener observer) {

		if (observer == null) {

			throw new NullPointerException();

		}

		if (!vector.contains(observer)) {

			vector.addElement(observer);

		}

	}

	public synchronized void deleteObserver(Object Observer) {

		vector.removeElement(Observer);

	}

	public Vector<ChangeObserListener> getVector() {
		return vector;
	}

}
