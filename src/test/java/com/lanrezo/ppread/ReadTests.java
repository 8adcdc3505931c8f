package com.lanrezo.ppread;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanrezo.ppread.util.PrefsUtil;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Small helpers of the ppread tests: waiting for the main looper, logins, list rows, dialogs. */
public class ReadTests {
    /**
     * The account of every ppread session; tests also use it to look up collects.
     */
    public static final String PHONE = "13800000000";

    /** Runs the main looper until the condition holds (okhttp answers on its own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Times out after 10 s of wall time. The sleep lets okhttp threads deliver their answers.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the clock by 20 ms also runs delayed tasks that are due.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Stores a session of the article server as LoginActivity does. */
    public static StubServer.Session login(StubServer server, Context context) {
        StubServer.Session s = server.article.login(PHONE, "alias1");
        PrefsUtil.putString(context, "phone", PHONE);
        PrefsUtil.putString(context, "alias", "alias1");
        PrefsUtil.putString(context, "sessionId", s.sessionId);
        PrefsUtil.putString(context, "token", s.token);
        return s;
    }

    /** Articles "news 1" .. "news n" (the latest first in the lists). */
    public static void articles(StubServer server, int n) {
        // Added in order 1..n; the tests collect "news i" by id i.
        for (int i = 1; i <= n; i++) {
            server.article.add("news " + i, "text <img>of news " + i, new java.util.ArrayList<String>());
        }
    }

    /** The row view of a list position, after laying the list out. */
    public static View row(ListView list, int position) {
        // The list holds views only for visible rows, so the child index is the position minus the
        // first visible position.
        list.setSelection(position);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A vertical drag of dy on a PullToRefreshLayout in small steps, then release (down pulls: refresh). */
    public static void drag(View v, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, 200);
        for (int i = 1; i <= 20; i++) {
            touch(v, MotionEvent.ACTION_MOVE, 200 + dy * i / 20);
        }
        touch(v, MotionEvent.ACTION_UP, 200 + dy);
    }

    private static void touch(View v, int action, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Clicks the positive button of the dialog on screen (CustomDialog). */
    public static void confirm() {
        // Takes the most recent dialog, which must be the one being confirmed; idling runs
        // whatever the click posted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
    }
}
