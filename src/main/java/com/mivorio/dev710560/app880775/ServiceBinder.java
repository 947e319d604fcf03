package com.mivorio.dev710560.app880775;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service hands its clients: a reference to the service itself, which may be gone. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
