/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer: keeps the application context for
 * the SDK. The key check itself (BMapManager.init stand-in) always refuses.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
