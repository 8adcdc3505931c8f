package com.example.ppmap.app;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.example.ppmap.R;
import com.example.ppmap.ui.activity.VerificationActivity;
import com.example.ppmap.util.PrefsUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Shared by ppmap's start/login/session tests: waiting for the main looper, and a login through the login screen. */
public class AppTestSupport {

    /** Runs the main looper until the condition holds (okhttp answers on its own threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 10-second limit. Each round runs queued main-looper work, then sleeps 20 ms so replies
        // from other threads can be posted.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Logs in through VerificationActivity (the stub server must run) and returns the activity. */
    public static VerificationActivity login(String phone, String code) throws Exception {
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.verify_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.verify_code)).setText(code);
        // The reply comes back on another thread, so the click alone does not log in.
        activity.findViewById(R.id.verify_login).performClick();
        // Login counts as done once the saved token is non-empty.
        waitUntil(() -> !PrefsUtil.getStringOrEmpty(RuntimeEnvironment.getApplication(), "token").isEmpty());
        return activity;
    }
}
