/*
 * Holds one service object for the binder's lifetime; getService always returns exactly what the
 * constructor was given.
 */
package com.cyrirex;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind; a bound client takes the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
