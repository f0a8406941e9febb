package com.velrotor.reader.model.network;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process, giving them the service object itself.
 */
public class LocalBinder extends Binder {

    private final WeakReference<Service> service;

    public LocalBinder(Service service) {
        this.service = new WeakReference<Service>(service);
    }

    public Service getService() {
        return service.get();
    }
}
