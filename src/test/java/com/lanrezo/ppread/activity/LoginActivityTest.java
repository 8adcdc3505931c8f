/*
 * Drives the login screen under Robolectric against a stub server that is started fresh for each
 * test and stopped afterwards. Each test opens the activity with a phone extra through open. It
 * then waits on the activity's finishing flag or on a dialog, and checks which screen comes next
 * and what the stored preferences hold. A successful login must store the server session's id,
 * token and alias and move on to the news list. A page instead of an answer, or a refused phone,
 * must show a dialog, keep the screen open and store no session id.
 */
package com.lanrezo.ppread.activity;

import static com.lanrezo.ppread.ReadTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lanrezo.ppread.R;
import com.lanrezo.ppread.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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

    /**
     * Runs the activity through setup, so its lifecycle callbacks, and any work they begin, have
     * run when this returns; a null phone puts a null extra.
     */
    private LoginActivity open(String phone) {
        Intent intent = new Intent(context, LoginActivity.class).putExtra("ppreadPhone", phone);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void logsInWithThePhoneAndOpensTheNewsList() throws Exception {
        final LoginActivity activity = open("13900000000");
        // The preference checks below are made only after the activity has finished, which the
        // test takes as the end of the login.
        waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored session id is looked up on the stub server, so the token and alias compared
        // below are the ones the server issued for this login.
        StubServer.Session s = server.session(PrefsUtil.getStringOrEmpty(context, "sessionId"));
        assertEquals("13900000000", s.phone);
        assertEquals(s.token, PrefsUtil.getStringOrEmpty(context, "token"));
        assertEquals(s.alias, PrefsUtil.getStringOrEmpty(context, "alias"));
        assertEquals("13900000000", PrefsUtil.getStringOrEmpty(context, "phone"));
        assertEquals("1", PrefsUtil.getStringOrEmpty(context, "userType"));
    }

    @Test
    public void loggingInAgainKeepsTheDeviceAlias() throws Exception {
        final LoginActivity first = open("13900000000");
        waitFor(first::isFinishing);
        String alias = PrefsUtil.getStringOrEmpty(context, "alias");
        // Clearing the preferences removes the stored alias along with the session, so an equal
        // alias after the second login is not just the old preference left in place.
        PrefsUtil.clear(context);
        final LoginActivity again = open("13900000000");
        waitFor(again::isFinishing);
        assertEquals(alias, PrefsUtil.getStringOrEmpty(context, "alias"));
    }

    @Test
    public void loginAnsweredByAPageShowsAMessageAndStays() throws Exception {
        // Setting page makes the stub answer with an HTML page in place of the expected login
        // reply.
        server.article.page = "<html>请先登录 Wi-Fi</html>";
        LoginActivity activity = open("13900000000");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        // An empty string here means no session id was stored.
        assertEquals("", PrefsUtil.getStringOrEmpty(context, "sessionId"));
    }

    @Test
    public void storedPhoneGoesStraightOn_refusedLoginShowsTheMessage() throws Exception {
        PrefsUtil.putString(context, "phone", "13900000000");
        // With a phone already in the preferences and no extra, the activity finishes during setup
        // itself, with no wait, and opens the news list.
        LoginActivity stored = open(null);
        assertTrue(stored.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(stored).getNextStartedActivity().getComponent().getClassName());

        PrefsUtil.clear(context);
        // A phone in disabled makes the stub refuse its login; the dialog must carry the refusal
        // text and the activity must neither finish nor start another screen.
        server.article.disabled.add("13900000001");
        LoginActivity refused = open("13900000001");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals("用户被禁用", message.getText().toString());
        assertFalse(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertEquals("", PrefsUtil.getStringOrEmpty(context, "sessionId"));
    }
}
