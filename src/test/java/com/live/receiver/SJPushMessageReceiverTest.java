/*
 * Tests the push receiver's alias handling through the JPush classes, which answer on the main
 * looper. A good alias is stored under JPushAlias, and an empty one clears it. A refused alias is
 * retried five seconds after each failure, at most six times, even when every result reaches a new
 * receiver, since the retry count is static. Each retry shows up as a change of the Jpush_sequene
 * preference.
 */
package com.live.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.example.ppmap.util.PrefsUtil;
import com.live.utils.JPushAliasHelper;
import com.live.utils.PreferenceUtil;

import cn.jpush.android.api.JPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SJPushMessageReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // the count outlives receivers, so each case starts it again
        Field retryCount = SJPushMessageReceiver.class.getDeclaredField("retryCount");
        retryCount.setAccessible(true);
        // The field is static, so it is read and set with a null instance.
        retryCount.setInt(null, 0);
    }

    @Test
    public void aliasResultStoresJPushAliasAndAnEmptyAliasClearsIt() {
        // The alias saved in preferences matches the one sent.
        PrefsUtil.saveString(app, "alias", "ab12cd34_13800000006_1_0_ppmap");
        JPushAliasHelper.setAlias(app, "ab12cd34_13800000006_1_0_ppmap");
        // The result is posted to the main looper, so idling delivers it to the receiver.
        ShadowLooper.idleMainLooper();
        assertEquals("ab12cd34_13800000006_1_0_ppmap", PrefsUtil.getStringOrEmpty(app, "JPushAlias"));

        PrefsUtil.saveString(app, "alias", "");
        // With the saved alias emptied, clearing must leave JPushAlias empty.
        JPushAliasHelper.clearAlias(app);
        ShadowLooper.idleMainLooper();
        assertEquals("", PrefsUtil.getStringOrEmpty(app, "JPushAlias"));
    }

    @Test
    public void failedAliasIsRetriedEveryFiveSecondsAtMostSixTimes() {
        // the push service refuses an alias with a space
        PrefsUtil.saveString(app, "alias", "bad alias");
        JPushAliasHelper.setAlias(app, "bad alias");
        ShadowLooper.idleMainLooper();

        int retries = 0;
        // Each retry writes a new sequence, so a changed value marks one retry.
        String sequence = PreferenceUtil.getString(app, "Jpush_sequene");
        for (int i = 0; i < 10; i++) {
            // At 4.9 s after the last attempt, no retry may have come yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertEquals(sequence, PreferenceUtil.getString(app, "Jpush_sequene"));
            // By 5 s one may have come; over ten such windows only six do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!sequence.equals(PreferenceUtil.getString(app, "Jpush_sequene"))) {
                retries++;
                sequence = PreferenceUtil.getString(app, "Jpush_sequene");
            }
        }
        assertEquals(6, retries);
        // No retry succeeds, so JPushAlias stays empty.
        assertEquals("", PrefsUtil.getStringOrEmpty(app, "JPushAlias"));
    }

    @Test
    public void failedAliasIsRetriedAtMostSixTimesWhenEachResultReachesANewReceiver() {
        PrefsUtil.saveString(app, "alias", "bad alias");
        final int[] retries = {0};
        // Counts every change of Jpush_sequene in the prefs file named PPMapLive.
        SharedPreferences.OnSharedPreferenceChangeListener counter = (p, key) -> {
            if ("Jpush_sequene".equals(key)) retries[0]++;
        };
        SharedPreferences prefs = app.getSharedPreferences("PPMapLive", 0);
        prefs.registerOnSharedPreferenceChangeListener(counter);
        // the push service delivers each result to a new receiver
        for (int i = 0; i < 10; i++) {
            // A new receiver gets each of ten refused results (error 6003), with sequences 0 to 9.
            new SJPushMessageReceiver().onAliasOperatorResult(app, new JPushMessage("bad alias", i, 6003));
        }
        // Runs the main looper 60 s ahead so every scheduled retry fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        prefs.unregisterOnSharedPreferenceChangeListener(counter);
        // Six changes in all, so the cap holds across receiver instances.
        assertEquals(6, retries[0]);
    }
}
