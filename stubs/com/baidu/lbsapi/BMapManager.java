/*
 * Stand-in for the Baidu map SDK's com.baidu.lbsapi.BMapManager. The key check needs Baidu's licence
 * server, which is not here: it always refuses (a non-zero permission state to the listener).
 */
package com.baidu.lbsapi;

import android.content.Context;

public class BMapManager {

    /** Baidu's "permission denied" answer to a key check. */
    public static final int PERMISSION_DENIED = 300;

    public BMapManager(Context context) {
    }

    /** Starts the engine (true) and reports the key check to the listener. */
    public boolean init(MKGeneralListener listener) {
        if (listener != null) {
            listener.onGetPermissionState(PERMISSION_DENIED);
        }
        return true;
    }
}
