/*
 * Runs VerificationActivity under Robolectric against a StubServer that is started before each
 * test and stopped after it. The first test logs in through AppTestSupport and compares every
 * stored preference with the server session found by the stored token. It then waits for the push
 * alias to be recorded and follows the started intent into MainActivity to check the phone it
 * shows. The second test opens the screen with a "message" extra, then checks that clicks with
 * empty fields only raise toasts and start nothing.
 */
package com.example.ppmap.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ppmap.R;
import com.example.ppmap.app.AppTestSupport;
import com.example.ppmap.ui.MainActivity;
import com.example.ppmap.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {

    /**
     * This application's preferences receive what the activity writes, and its shadow records the
     * activities that get started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, so sessions from one test cannot answer another.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void phoneAndCodeLogInAndOpenTheLauncherWithTheStoredPhone() throws Exception {
        VerificationActivity login = AppTestSupport.login("13800000002", "1234");

        String token = PrefsUtil.getStringOrEmpty(app, "token");
        // The server session is looked up by the token the app stored, so the checks that follow
        // tie each stored value to that one session.
        StubServer.Session session = server.session(token);
        assertEquals("13800000002", session.phone);
        assertEquals(session.sessionId, PrefsUtil.getStringOrEmpty(app, "sessionId"));
        assertEquals(session.alias, PrefsUtil.getStringOrEmpty(app, "alias"));
        assertEquals("13800000002", PrefsUtil.getStringOrEmpty(app, "phone"));
        // Three preferences are joined with '|' so that one assertion checks the trace flag, the
        // pay path and the app id together.
        assertEquals("1|api/v1/pay|wx0123456789abcdef", PrefsUtil.getStringOrEmpty(app, "hasTraceUp") + "|"
                + PrefsUtil.getStringOrEmpty(app, "payUrl") + "|" + PrefsUtil.getStringOrEmpty(app, "wxappid"));
        assertTrue(login.isFinishing());
        // the push service answered the alias set at login
        AppTestSupport.waitUntil(() -> session.alias.equals(PrefsUtil.getStringOrEmpty(app, "JPushAlias")));

        // getNextStartedActivity removes the intent it returns, so this reads the launcher start
        // exactly once.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the started intent itself, as the system would launch it
        // after login.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("13800000002", ((TextView) launcher.findViewById(R.id.main_phone)).getText().toString());
    }

    @Test
    public void emptyPhoneOrCodeIsRefusedAndTheLogoutMessageShown() {
        // The "message" extra is the text shown above the form when the screen is opened after a
        // logout.
        Intent intent = new Intent(app, VerificationActivity.class).putExtra("message", "已在其他设备登录");
        VerificationActivity login = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
        assertEquals("已在其他设备登录", ((TextView) login.findViewById(R.id.verify_message)).getText().toString());

        // With both fields empty the phone check comes first, so the toast is about the phone.
        login.findViewById(R.id.verify_login).performClick();
        assertEquals(app.getString(R.string.verify_phone_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.verify_phone)).setText("13800000002");
        login.findViewById(R.id.verify_login).performClick();
        assertEquals(app.getString(R.string.verify_code_empty), ShadowToast.getTextOfLatestToast());
        // Neither refused click started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
