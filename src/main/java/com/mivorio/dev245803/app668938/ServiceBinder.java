package com.mivorio.dev245803.app668938;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its clients: a weak reference to the service itself, so a client
 * calls it directly once connected.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
