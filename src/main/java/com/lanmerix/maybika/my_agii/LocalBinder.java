/*
 * Gives a bound client in the same process the service object itself, so the client calls the
 * service's methods directly.
 */
package com.lanmerix.maybika.my_agii;

import android.os.Binder;

/**
 * Hands a service in this process straight to the client that binds it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
