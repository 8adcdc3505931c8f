/* Stand-in for the Baidu map SDK's com.baidu.lbsapi.MKGeneralListener: hears the result of the key check. */
package com.baidu.lbsapi;

public interface MKGeneralListener {
    /** 0 when the key was accepted, otherwise the refusal code. */
    void onGetPermissionState(int iError);
}
