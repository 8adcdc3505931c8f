package com.lanrezo.baselibrary;

import android.app.Application;
import android.content.Context;

/**
 * The application the libraries reach from anywhere: the app's Application extends it.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once here; getAppContext called before this throws a NullPointerException.
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
