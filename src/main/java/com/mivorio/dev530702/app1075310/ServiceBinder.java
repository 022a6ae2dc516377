package com.mivorio.dev530702.app1075310;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; clients read the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The reference is weak, so a bound client does not keep the service alive, and get() can
     * return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
