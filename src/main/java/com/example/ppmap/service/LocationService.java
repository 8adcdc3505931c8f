package com.example.ppmap.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The location service of a logged-in user; logout stops it.
 */
public class LocationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface, so the service can only be started and stopped.
        return null;
    }
}
