/*
 * Checks the session rules of the screens' shared base through the news list, against a stub
 * server. One test expires a stored session and expects a new login that keeps the phone and alias
 * and stores the new token. The other takes the session over from another device, or disables the
 * user, and expects the list to finish and hand off with a logout message. Each test logs in
 * itself because the cases need different setups.
 */
package com.lanrezo.ppread.commom.act;

import static com.lanrezo.ppread.ReadTests.PHONE;
import static com.lanrezo.ppread.ReadTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanrezo.ppread.R;
import com.lanrezo.ppread.ReadTests;
import com.lanrezo.ppread.activity.MainActivity;
import com.lanrezo.ppread.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The session rules of BaseActivity, through the news list: relogin on -1001, logout on -600 / -500. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivitySessionTest {
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
    }

    @Test
    public void staleSessionLogsInAgainThroughUserLogin2() throws Exception {
        final StubServer.Session old = ReadTests.login(server, context);
        // Expiring the session makes the list's first request fail as stale; the wait ends once a
        // different session id has been stored.
        server.expire(old);
        final MainActivity a = start();
        waitFor(() -> !old.sessionId.equals(PrefsUtil.getStringOrEmpty(context, "sessionId")));

        StubServer.Session renewed = server.session(PrefsUtil.getStringOrEmpty(context, "sessionId"));
        assertEquals(PHONE, renewed.phone);
        assertEquals(old.alias, renewed.alias);
        assertEquals(renewed.token, PrefsUtil.getStringOrEmpty(context, "token"));
        // After the relogin the list itself still shows its error view.
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_error_view).getVisibility());
    }

    @Test
    public void sessionTakenOverOrUserDisabledLogsOutToTheAppsMainScreen() throws Exception {
        ReadTests.login(server, context);
        // Logging the same phone in under another alias takes the session over, so the list's next
        // request is answered as a login elsewhere.
        server.article.login(PHONE, "another-device");
        final MainActivity replaced = start();
        waitFor(replaced::isFinishing);
        Intent main = shadowOf(replaced).getNextStartedActivity();
        // The handoff is an intent by action carrying the reason in logoutPPRead, and the stored
        // phone and session id are cleared.
        assertEquals("com.example.ppmap.mainactivity", main.getAction());
        assertEquals("用户在其他设备上登录", main.getStringExtra("logoutPPRead"));
        assertEquals("", PrefsUtil.getStringOrEmpty(context, "phone"));
        assertEquals("", PrefsUtil.getStringOrEmpty(context, "sessionId"));

        // Logging in again restores the preferences the first case cleared, so the second case
        // starts from a valid session.
        ReadTests.login(server, context);
        server.article.disabled.add(PHONE);
        final MainActivity disabled = start();
        waitFor(disabled::isFinishing);
        main = shadowOf(disabled).getNextStartedActivity();
        assertEquals("com.example.ppmap.mainactivity", main.getAction());
        assertEquals("用户被禁用", main.getStringExtra("logoutPPRead"));
        // The disabled-user handoff must also carry FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
