package com.dalnetor.jheneaiko;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: hands the service itself to a bound client.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	/**
	 * The client casts the Binder it got back to LocalBinder to reach the service's own methods.
	 */
	public T getService() {
		return service;
	}
}
