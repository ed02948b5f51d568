/*
 * Hands a local service to its bound clients without keeping it alive.
 */
package com.belnorex.bible.king.james;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        // get() on the reference returns null once the service is gone, so clients must check it.
        serviceRef = new WeakReference<S>(service);
    }
}
