/*
 * Wraps a service object in a Binder, so that a client bound in the same process can cast the
 * binder it gets and call getService to reach that object.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.os.Binder;

/**
 * A Binder that holds a service and gives it back to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
