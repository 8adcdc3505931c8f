/*
 * Stand-in for JPush's client API (cn.jpush.android.api.JPushInterface); the push service itself is not here.
 * setAlias/deleteAlias answer the app's push receiver (the one its manifest declares for
 * cn.jpush.android.intent.RECEIVE_MESSAGE) with an alias result on the main thread, as the service would.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.service.JPushMessageReceiver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

public class JPushInterface {

    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    /** The service's answers: done, alias not valid, service not started. */
    static final int OK = 0;
    static final int INVALID_ALIAS = 6003;
    static final int NOT_STARTED = 6012;

    /** Letters, digits, underscore, Chinese and @!#$&*+=.| ; at most 40 bytes. */
    private static final Pattern ALIAS = Pattern.compile("[A-Za-z0-9_@!#$&*+=.|\\u4e00-\\u9fa5]+");

    private static boolean debugMode;
    private static Context started;
    private static JPushMessageReceiver receiver;
    private static Context receiverApp;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        started = context.getApplicationContext();
    }

    public static void setAlias(Context context, int sequence, String alias) {
        // Decides locally and never gives the service's other errors, such as a timeout.
        int code = started == null ? NOT_STARTED : validAlias(alias) ? OK : INVALID_ALIAS;
        answer(context, sequence, alias, code);
    }

    public static void deleteAlias(Context context, int sequence) {
        answer(context, sequence, null, started == null ? NOT_STARTED : OK);
    }

    private static boolean validAlias(String alias) {
        return alias != null && ALIAS.matcher(alias).matches()
                && alias.getBytes(StandardCharsets.UTF_8).length <= 40;
    }

    private static void answer(Context context, int sequence, String alias, int errorCode) {
        final Context app = context.getApplicationContext();
        final Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra(JPushMessageReceiver.EXTRA_ALIAS, alias);
        intent.putExtra(JPushMessageReceiver.EXTRA_SEQUENCE, sequence);
        intent.putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, errorCode);
        if (debugMode) {
            System.out.println("JPush alias result: " + alias + " sequence " + sequence + " code " + errorCode);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JPushMessageReceiver target = receiver(app, intent);
                if (target != null) {
                    target.onReceive(app, intent);
                }
            }
        });
    }

    /** The app's declared receiver; the service keeps talking to one instance while the app runs. */
    private static JPushMessageReceiver receiver(Context app, Intent intent) {
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (found == null || found.isEmpty()) {
            return null;
        }
        String name = found.get(0).activityInfo.name;
        if (receiver == null || receiverApp != app || !receiver.getClass().getName().equals(name)) {
            try {
                receiver = (JPushMessageReceiver) Class.forName(name).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            receiverApp = app;
        }
        return receiver;
    }
}
