/*
 * Hands a bound service to its clients through a weak reference, so serviceRef.get() returns null
 * once the service has been collected.
 */
package com.bralavio.indihitsong2018;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to the screens that bind them; the
 * screens take the service from serviceRef.
 */
public class ServiceBinder<T extends Service> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
