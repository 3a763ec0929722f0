/*
 * A Binder whose only payload is a weak reference to the service; clients call service.get() and
 * get null once the service has been collected.
 */
package com.mivorio.dev476632.app488047;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to the service itself, so a binder
 * held past the service's end does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
