package com.live.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;

import com.example.ppmap.util.PrefsUtil;
import com.live.utils.JPushAliasHelper;
import com.live.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SJPushMessageReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aliasResultStoresJPushAliasAndAnEmptyAliasClearsIt() {
        PrefsUtil.saveString(app, "alias", "ab12cd34_13800000006_1_0_ppmap");
        JPushAliasHelper.setAlias(app, "ab12cd34_13800000006_1_0_ppmap");
        ShadowLooper.idleMainLooper();
        assertEquals("ab12cd34_13800000006_1_0_ppmap", PrefsUtil.getStringOrEmpty(app, "JPushAlias"));

        PrefsUtil.saveString(app, "alias", "");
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
        String sequence = PreferenceUtil.getString2(app, "Jpush_sequene");
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertEquals(sequence, PreferenceUtil.getString2(app, "Jpush_sequene"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!sequence.equals(PreferenceUtil.getString2(app, "Jpush_sequene"))) {
                retries++;
                sequence = PreferenceUtil.getString2(app, "Jpush_sequene");
            }
        }
        assertEquals(6, retries);
        assertEquals("", PrefsUtil.getStringOrEmpty(app, "JPushAlias"));
    }
}
