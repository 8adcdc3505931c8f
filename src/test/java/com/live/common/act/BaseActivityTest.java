/*
 * Runs the app's session handling against a StubServer started anew for each test. Each test logs
 * in, waits for the push alias and opens MainActivity. It then sends a refused request or a
 * session broadcast and reads the outcome from the saved preferences, the server's sessions, the
 * next started activity or the latest dialog.
 */
package com.live.common.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.example.ppmap.R;
import com.example.ppmap.app.AppTestSupport;
import com.example.ppmap.http.RequestHelper;
import com.example.ppmap.http.SessionCallback;
import com.example.ppmap.ui.MainActivity;
import com.example.ppmap.ui.activity.VerificationActivity;
import com.example.ppmap.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Call;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test means sessions from one test never reach another; tearDown stops
        // it.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in and opens the launcher (a BaseActivity that hears the session broadcasts). */
    private StubServer.Session loggedInLauncher(String phone) throws Exception {
        AppTestSupport.login(phone, "1234");
        // The login counts as done once a push alias has been stored under JPushAlias.
        AppTestSupport.waitUntil(() -> !PrefsUtil.getStringOrEmpty(app, "JPushAlias").isEmpty());
        // setup takes MainActivity through create, start and resume, so it is running when
        // broadcasts arrive.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Forgets the screens opened so far, so nextStarted only returns ones the test itself
        // causes.
        shadowOf(app).clearNextStartedActivities();
        // The server's session is looked up by the token the login saved.
        return server.session(PrefsUtil.getStringOrEmpty(app, "token"));
    }

    private Intent nextStarted() throws Exception {
        // A one-element array lets the lambda hand the intent out; waitUntil polls until
        // getNextStartedActivity returns one.
        Intent[] next = new Intent[1];
        AppTestSupport.waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void endedSessionIsRefusedAndReLoggedInThroughLogin2() throws Exception {
        StubServer.Session session = loggedInLauncher("13800000003");
        // Ends the session on the server, so the next request carrying its token fails.
        server.expire(session);
        String[] answer = new String[1];

        // a request with the ended session: the server refuses it, SessionCallback broadcasts LOGIN2
        RequestHelper.postForm(true, "http://api.tracing.example:8080/lanpada/api/v1/search/showUserMsg", null,
                new SessionCallback() {
                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        answer[0] = "failure";
                    }

                    @Override
                    public void onSuccess(String response, int id) {
                        answer[0] = response;
                    }
                });

        // Waits both for the callback's answer and for the server to know a session under the old
        // sessionId again, since the re-login only follows the refusal.
        AppTestSupport.waitUntil(() -> answer[0] != null && server.session(session.sessionId) != null);
        // The session found by the old token equals the one from login, and the saved token is
        // unchanged.
        assertEquals(session, server.session(session.token));
        assertEquals(session.token, PrefsUtil.getStringOrEmpty(app, "token"));
        // No screen was started, so the user was not sent to log in again.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failingLogin2OrLogoutBroadcastLogsOut() throws Exception {
        loggedInLauncher("13800000004");
        // With this alias saved in place of the login's one, the LOGIN2 re-login fails and must
        // log out.
        PrefsUtil.saveString(app, "alias", "unknownDevice");
        app.sendOrderedBroadcast(new Intent("com.example.ppmap.action.broadcast.LOGIN2"), null);

        Intent login = nextStarted();
        assertEquals(VerificationActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("登录已失效，请重新登录", login.getStringExtra("message"));
        // Logging out empties each of the four saved keys.
        for (String key : new String[]{"phone", "alias", "sessionId", "token"}) {
            assertEquals("", PrefsUtil.getStringOrEmpty(app, key));
        }
        // the push alias was deleted: the service's answer clears JPushAlias
        AppTestSupport.waitUntil(() -> PrefsUtil.getStringOrEmpty(app, "JPushAlias").isEmpty());

        // Logs in again, since the first half logged out, before testing the LOGOUT broadcast.
        loggedInLauncher("13800000004");
        // The errorTip extra becomes the message shown on the verification screen.
        app.sendOrderedBroadcast(new Intent("com.example.ppmap.action.broadcast.LOGOUT")
                .putExtra("errorTip", "账号已注销"), null);
        login = nextStarted();
        assertEquals(VerificationActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("账号已注销", login.getStringExtra("message"));
        assertEquals("", PrefsUtil.getStringOrEmpty(app, "token"));
    }

    @Test
    public void kickBroadcastShowsTheDialogWhoseButtonReturnsToTheLauncher() throws Exception {
        loggedInLauncher("13800000005");
        // A plain, unordered broadcast of the monitor action is what brings up the kick dialog.
        app.sendBroadcast(new Intent("com.example.ppmap.action.broadcast.LOGOUT.MONITOR"));
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog kick = ShadowDialog.getLatestDialog();
        assertEquals("你的账号在其他设备上登录，请重新验证登录！",
                ((TextView) kick.findViewById(R.id.dialog_message)).getText().toString());
        // Pressing the positive button must start MainActivity, which nextStarted then returns.
        kick.findViewById(R.id.dialog_positive).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
