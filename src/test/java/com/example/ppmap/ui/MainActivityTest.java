/*
 * Robolectric tests of the launcher, MainActivity, on the application Robolectric creates. Without
 * a saved token the launcher finishes and starts VerificationActivity. With a token and phone it
 * shows the phone, and each of six buttons starts one screen with its extras. LoginActivity.logout
 * returns to the launcher, which shows the message it was given. Prefs are saved through PrefsUtil
 * before the launcher is built, so they are there when it is created.
 */
package com.example.ppmap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.ppmap.R;
import com.example.ppmap.app.MyApplication;
import com.example.ppmap.ui.activity.MallActivity;
import com.example.ppmap.ui.activity.PayMainActivity;
import com.example.ppmap.ui.activity.SkyNetActivity;
import com.example.ppmap.ui.activity.TracingActivity;
import com.example.ppmap.ui.activity.UpdateAPKActivityOld;
import com.example.ppmap.ui.activity.VerificationActivity;
import com.example.ppmap.util.PrefsUtil;
import com.lanrezo.ppread.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application is a MyApplication; shadowOf(app) queues every intent started through it, in
     * order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsAndSendsAnUnloggedUserToTheLogin() {
        assertTrue(app instanceof MyApplication);
        // The preferences file and the key are both "App_code"; "ppmap" must be stored there
        // before any activity has been built.
        assertEquals("ppmap", app.getSharedPreferences("App_code", Context.MODE_PRIVATE).getString("App_code", null));

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

        // getNextStartedActivity removes and returns the oldest queued intent, which here is the
        // first screen the launcher asked for.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        // The launcher has called finish, so it does not remain beneath the login.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void launcherShowsThePhoneAndOpensOneScreenPerButton() {
        // Any non-empty token counts as logged in; the first test shows that an empty one leads to
        // the login.
        PrefsUtil.saveString(app, "token", "t1");
        PrefsUtil.saveString(app, "phone", "13800000001");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("13800000001", ((TextView) launcher.findViewById(R.id.main_phone)).getText().toString());
        // The message line stays hidden when the launcher is opened without a message, as it is
        // here.
        assertEquals(View.GONE, launcher.findViewById(R.id.main_message).getVisibility());

        // buttons and screens are parallel arrays: the button at index i must open screens[i].
        // Indexes 2, 3 and 5 are checked for extras below.
        int[] buttons = {R.id.bt_main_mall, R.id.bt_main_tracing, R.id.bt_main_skynet, R.id.bt_main_ppread,
                R.id.bt_main_pay, R.id.bt_main_update};
        Class<?>[] screens = {MallActivity.class, TracingActivity.class, SkyNetActivity.class, LoginActivity.class,
                PayMainActivity.class, UpdateAPKActivityOld.class};
        Intent[] opened = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            launcher.findViewById(buttons[i]).performClick();
            // Each click's intent is removed at once, so the next check sees only the next
            // button's intent.
            opened[i] = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened[i].getComponent().getClassName());
        }
        assertEquals(app.getString(R.string.skynet_url), opened[2].getStringExtra("skynetUrl"));
        // The ppread button forwards the saved phone as "ppreadPhone".
        assertEquals("13800000001", opened[3].getStringExtra("ppreadPhone"));
        assertEquals("http://download.server.example:8080/app/apk/ppmap.apk", opened[5].getStringExtra("apkUrl"));
        assertEquals(app.getString(R.string.apk_edition), opened[5].getStringExtra("edition"));
    }

    @Test
    public void ppreadLogoutOpensTheLauncherWithItsMessage() {
        PrefsUtil.saveString(app, "token", "t1");
        // The activity is only created, not set up; logout is called on it directly.
        LoginActivity ppread = Robolectric.buildActivity(LoginActivity.class).get();

        ppread.logout("阅读账号已退出");

        Intent intent = shadowOf(app).getNextStartedActivity();
        // resolveActivity maps the intent to the activity the manifest would start, so the check
        // holds however the intent names its target.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The launcher is built with the logout intent, so the message must reach it through that
        // intent's extras.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView message = launcher.findViewById(R.id.main_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("阅读账号已退出", message.getText().toString());
    }
}
