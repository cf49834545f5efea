package com.norlatia.djopus.goyangbodinandalia;

import android.os.Binder;

/**
 * Hands a local service itself to the clients that bind it in this process.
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
