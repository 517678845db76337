/*
 * Lets a bound client reach the service object itself through a weak reference, so the binder does
 * not keep the service alive.
 */
package com.Beldaria.AllSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; get() may return null once the service is gone. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
