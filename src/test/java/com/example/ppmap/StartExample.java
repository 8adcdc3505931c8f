package com.example.ppmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.ppmap.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The start example (README: not part of the test run). Robolectric plays the host: it creates the
 * application (MyApplication) and the launcher, with the stubs/ server standing in for the app's servers,
 * and the screen's visible texts and buttons are printed. A screen the launcher opens instead (the login,
 * for a user who is not logged in) is started as the host would and printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application " + app.getClass().getName() + ", servers on 127.0.0.1:" + server.port());
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            print(screen);
            // This takes the intent off the queue: it is the screen the launcher started, if any.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Follow it only when the launcher finished itself, as it does when sending a user who
            // is not logged in to the login.
            if (screen.isFinishing() && next != null) {
                // The intent names its target class; it is turned into an Activity class so
                // Robolectric can build that screen with the same intent.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                print(Robolectric.buildActivity(type, next).setup().get());
            }
        } finally {
            // Stopped in finally so a failing screen does not leave the stub server running.
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint; a view with neither prints nothing.
            String shown = text.getText().length() > 0 ? "\"" + text.getText() + "\""
                    : text.getHint() != null ? "hint \"" + text.getHint() + "\"" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + " " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
