/*
 * Holds the service weakly, so a client keeping the binder does not keep the service alive; get()
 * returns null once it is collected.
 */
package id.pritafen.lagudangdutoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients; they read it with {@code serviceRef.get()}.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
