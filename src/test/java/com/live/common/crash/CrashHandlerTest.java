/*
 * Tests CrashHandler, a singleton that installs itself as the default uncaught-exception handler
 * and tells a listener of each crash in the order start, crash, end. When onCrash returns true the
 * crash stops there. When it returns false, the exception goes to the handler that was the default
 * before install. The handler in place before the test is put back afterwards.
 */
package com.live.common.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Read when the test instance is built, before install replaces it, so restore can put it
     * back.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
    private final List<String> events = new ArrayList<>();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /**
     * The uncaught handler runs on the dying thread before it ends, and join waits for that end,
     * so the events are complete when this method returns.
     */
    private void crashOnThread(final RuntimeException e) throws InterruptedException {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                throw e;
            }
        });
        t.start();
        t.join();
    }

    @Test
    public void uncaughtReachesListener_unhandledGoesToPreviousHandler() throws Exception {
        final List<Throwable> previous = new ArrayList<>();
        // Set before install, so CrashHandler keeps this one as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                previous.add(ex);
            }
        });
        // An array lets the test change what onCrash returns between the two crashes.
        final boolean[] handled = {true};
        CrashHandler.getInstance().install(new CrashListenerAdapter() {
            @Override
            public void onCrashStart() {
                events.add("start");
            }

            @Override
            public boolean onCrash(Thread thread, Throwable ex) {
                events.add("crash " + ex.getMessage());
                return handled[0];
            }

            @Override
            public void onCrashEnd() {
                events.add("end");
            }
        });
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        crashOnThread(new RuntimeException("one"));
        assertEquals("[start, crash one, end]", events.toString());
        // A crash the listener handled is not passed on.
        assertEquals(0, previous.size());

        // onCrash now refuses the crash, so the same exception object reaches the previous
        // handler.
        handled[0] = false;
        RuntimeException two = new RuntimeException("two");
        crashOnThread(two);
        assertEquals(1, previous.size());
        assertSame(two, previous.get(0));
    }
}
