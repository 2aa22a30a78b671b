/*
 * Generic over the service class, so a client gets its service back typed without a cast.
 */
package com.teldeto.deutschrap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder the app's bound services hand to their clients. It only carries a weak reference to the
 * service, so the service may already be gone when a client reads it.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
