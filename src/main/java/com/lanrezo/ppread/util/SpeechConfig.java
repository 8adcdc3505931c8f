/*
 * Reports whether the application-wide context sees an active network that is also connected.
 */
package com.lanrezo.ppread.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanrezo.baselibrary.BaseApplication;

public class SpeechConfig {

    /**
     * 判断是否存在可用的网络
     */
    public static boolean isNetworkAvailable() {
        Context context = BaseApplication.getAppContext();
        // 获取手机所有连接管理对象
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // 获取NetworkInfo对象
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // getActiveNetworkInfo gives null when no network is active, which counts as unavailable.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
