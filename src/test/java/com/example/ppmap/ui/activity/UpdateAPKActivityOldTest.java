/*
 * Tests UpdateAPKActivityOld against StubServer's apk routes: a full download launched from
 * MainActivity, a response without a content length, and unmounted external storage. External
 * storage is marked mounted before each test, and waitUntil polls for the outcome of the download,
 * which runs asynchronously. A finished download lands at map/ppmap.apk under external storage and
 * is handed to an install intent.
 */
package com.example.ppmap.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.ppmap.app.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.ppmap.R;
import com.example.ppmap.ui.MainActivity;
import com.example.ppmap.util.PrefsUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApkRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateAPKActivityOldTest {
    /**
     * A fresh stub per test; its apk route supplies the bytes the download must reproduce.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Mounted by default; the last test overrides it before building its activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherUpdateDownloadsIntoMapFolderAndInstalls() throws Exception {
        PrefsUtil.saveString(RuntimeEnvironment.getApplication(), "token", "t1");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.bt_main_update).performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // Built from the launcher's intent, so the download URL and other extras come from
        // MainActivity.
        final UpdateAPKActivityOld activity = Robolectric.buildActivity(UpdateAPKActivityOld.class, opened).setup().get();
        final Button button = activity.findViewById(R.id.button1);
        final TextView progress = activity.findViewById(R.id.progress);
        assertEquals("下载", button.getText().toString());

        button.performClick();
        // The click relabels the button to "下载中", disables it and shows the progress layout.
        assertEquals("下载中", button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout).getVisibility());
        // Done when the button reads "安装" and the progress text shows 100%.
        waitUntil(() -> "安装".contentEquals(button.getText()) && "100%".contentEquals(progress.getText()));

        File apk = new File(Environment.getExternalStorageDirectory(), "map/ppmap.apk");
        // The saved file must equal the server's bytes exactly.
        assertArrayEquals(server.apk.file, Files.readAllBytes(apk.toPath()));
        // On completion the activity starts the install itself: ACTION_VIEW on the file URI with
        // the package-archive MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // 安装 sends the install intent again
        button.performClick();
        assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void noContentLengthFailsAndReturnCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateAPKActivityOld.class)
                .putExtra("apkUrl", "http://" + ApkRoutes.CHUNKED + "ppmap.apk").putExtra("edition", "1.0");
        UpdateAPKActivityOld activity = Robolectric.buildActivity(UpdateAPKActivityOld.class, intent).setup().get();
        activity.findViewById(R.id.button1).performClick();
        waitUntil(() -> "下载失败！请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        // The failed download leaves no file at the target path.
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "map/ppmap.apk").exists());

        activity.findViewById(R.id.but_return).performClick();
        // The return button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageNotMounted_offersDownloadAgain() throws Exception {
        // Overrides setUp, so the activity sees storage as unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateAPKActivityOld.class)
                .putExtra("apkUrl", "http://" + ApkRoutes.PATH + "ppmap.apk");
        UpdateAPKActivityOld activity = Robolectric.buildActivity(UpdateAPKActivityOld.class, intent).setup().get();
        Button button = activity.findViewById(R.id.button1);
        button.performClick();
        // The button ends relabelled "重新下载" and enabled again.
        waitUntil(() -> "重新下载".contentEquals(button.getText()) && button.isEnabled());
        // No install intent is started when storage is unavailable.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
