/*
 * Handles alias results from the push service and records which alias it confirmed. When an
 * "alias" preference is saved, a success stores it under "JPushAlias". A failure posts message
 * 1001 to a handler that waits five seconds, reads the saved alias again and calls
 * JPushAliasHelper.setAlias, whose result comes back here. When no alias is saved, "JPushAlias" is
 * set empty. Tag results are only passed to LogUtil.
 */
package com.live.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.example.ppmap.app.MyApplication;
import com.example.ppmap.util.PrefsUtil;
import com.live.utils.JPushAliasHelper;
import com.live.utils.LogUtil;
import com.lanrezo.baselibrary.utils.StringUtils;

public class SJPushMessageReceiver extends JPushMessageReceiver {
    /**
     * Incremented on each retry and never reset here, so retries are scheduled while it is 0 to 5,
     * six in total. Static: each result broadcast reaches a new receiver instance.
     */
    private static int retryCount = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the receiver, and
     * the delayed retries are delivered there.
     */
    private final Handler aliasHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != 1001) {
                LogUtil.logWarning("SJPushMessageReceiver", "Unhandled msg - " + msg.what);
                return;
            }
            LogUtil.logError("SJPushMessageReceiver", "Set alias in handler.");
            // The alias is read when the message is delivered, so a value saved during the delay
            // is the one sent.
            String alias = PrefsUtil.getStringOrEmpty(MyApplication.getInstance(), "alias");
            JPushAliasHelper.setAlias(MyApplication.getInstance(), alias);
        }
    };

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        LogUtil.logError("SJPushMessageReceiver", "onAliasOperatorResult" + jPushMessage.toString());
        String alias = PrefsUtil.getStringOrEmpty(MyApplication.getInstance(), "alias");

        if (!StringUtils.isEmpty(alias)) {
            // Error code 0 means success; any other code is retried while retryCount allows.
            if (jPushMessage.getErrorCode() == 0) {
                PrefsUtil.saveString(MyApplication.getInstance(), "JPushAlias", alias);
                return;
            }

            // retry setting the alias after a delay
            if (retryCount <= 5) {
                Message msg = aliasHandler.obtainMessage(1001, null);
                aliasHandler.sendMessageDelayed(msg, 5000L);
                retryCount++;
            }
        } else {
            PrefsUtil.saveString(MyApplication.getInstance(), "JPushAlias", "");
        }
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
        LogUtil.logError("SJPushMessageReceiver", "onCheckTagOperatorResult" + jPushMessage.toString());
    }


    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        LogUtil.logError("SJPushMessageReceiver", "onTagOperatorResult" + jPushMessage.toString());
    }
}
