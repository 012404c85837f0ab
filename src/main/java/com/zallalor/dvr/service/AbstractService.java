/*
 * Base service that hands each bind request, with four fields of the binding intent, to getBinder.
 * This lets one service offer several interfaces chosen by the intent's action.
 */
package com.zallalor.dvr.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that hands out one binder per interface: onBind asks getBinder for the action that
 * the client bound with.
 */
public abstract class AbstractService extends Service {
    public Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder from getBinder means the client gets no connection for that action.
        return getBinder(intent.getAction(), intent.getPackage(), intent.getType(),
                intent.getDataString());
    }

    /**
     * @param service the interface name the client asked for (the intent's action)
     * @param context the client's package, extra and extra2 the intent's type and data
     * @return the binder, or null when this service has no such interface
     */
    public abstract IBinder getBinder(String service, String context, String extra, String extra2);
}
