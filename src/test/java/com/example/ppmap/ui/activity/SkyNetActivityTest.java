/*
 * Starts from MainActivity with a saved token, taps its sky-net button, and builds SkyNetActivity
 * from the intent the launcher started. Through Robolectric's ShadowWebView it checks that the
 * WebView placed in the container loads the skynet_url string with JavaScript enabled, that links
 * stay inside the view instead of starting another activity, and that destroying the activity
 * blanks, detaches and destroys the view.
 */
package com.example.ppmap.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.example.ppmap.R;
import com.example.ppmap.ui.MainActivity;
import com.example.ppmap.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SkyNetActivityTest {

    @Test
    public void launcherSkyNetLoadsUrlInsideContainerKeepsLinksAndReleasesWebView() {
        PrefsUtil.saveString(RuntimeEnvironment.getApplication(), "token", "t1");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.bt_main_skynet).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        String url = launcher.getString(R.string.skynet_url);
        ActivityController<SkyNetActivity> controller = Robolectric.buildActivity(SkyNetActivity.class, intent).setup();
        SkyNetActivity activity = controller.get();

        RelativeLayout container = activity.findViewById(R.id.activity_skynet);
        // The WebView has no id to look it up by: it is taken as the container's first child.
        WebView webView = (WebView) container.getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // a link stays in the WebView: no browser is started
        String link = "http://skynet.server.example:8080/next.html";
        // A true return means the client handled the URL itself, so it becomes the last loaded
        // URL.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadow.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After a full pause, stop and destroy, the view has loaded about:blank, has no parent and
        // has been destroyed.
        controller.pause().stop().destroy();
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertNull(webView.getParent());
        assertTrue(shadow.wasDestroyCalled());
    }
}
