/*
 * Wraps a service object so an in-process client can get it back, typed as T, from the IBinder
 * returned by onBind.
 */
package com.meldetec.kicauburungwalet;

import android.os.Binder;

/**
 * The binder a local client gets from onBind; it hands the service itself to that client.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
