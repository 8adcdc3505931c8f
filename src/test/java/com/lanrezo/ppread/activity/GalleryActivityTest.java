/*
 * Runs GalleryActivity against the stub media server with three small images and a stored login.
 * The test opens a photo in an overlay and closes it with Back. It then uses edit mode to delete
 * one selected image, and select-all to delete the rest. waitForCount waits for both the grid's
 * adapter count and the server's image list, so the screen and the server must agree before the
 * test moves on. Each deletion goes through a confirm dialog whose message states how many images
 * will be deleted.
 */
package com.lanrezo.ppread.activity;

import static com.lanrezo.ppread.ReadTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanrezo.ppread.R;
import com.lanrezo.ppread.ReadTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.ArticleMediaRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private StubServer server;
    private GalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server and the login are set up before the test builds the activity, so the first
        // load already sees them.
        server = StubServer.start();
        ReadTests.login(server, RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            // Adds three images, p0.png to p2.png, each with three bytes of content; the first
            // argument is passed as null.
            server.articleMedia.addImage(null, "p" + i + ".png", new byte[] {1, 2, 3});
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // 100 ms of looper time lets the work the click posts run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private void waitForCount(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both counts must match, so the wait continues while the grid and the server
                // disagree, whichever of them changed first.
                return ((GridView) activity.findViewById(R.id.gallery)).getAdapter().getCount() == count
                        && server.articleMedia.images.size() == count;
            }
        });
        // An extra idle lets the grid lay out its rows before the test reads its children.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Confirms the delete dialog, checking its message. */
    private void confirm(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // This only clicks the button; the deletion that follows is awaited by waitForCount.
        dialog.findViewById(R.id.dialog_positive).performClick();
    }

    @Test
    public void gridPhotoOverlayAndDeletingSelectedImages() throws Exception {
        activity = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)).setup().get();
        waitForCount(3);
        GridView grid = activity.findViewById(R.id.gallery);

        // a photo opens in the overlay, Back closes it
        grid.getChildAt(0).findViewById(R.id.pv_gallery_image).performClick();
        View overlay = activity.findViewById(R.id.parent);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Back closes the overlay, once given 1 s of idle time, instead of finishing the activity.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(activity.isFinishing());

        // edit mode: nothing selected, then one image
        click(R.id.tx_right);
        // In edit mode the right button reads 取消 (cancel) and the select button appears.
        assertEquals("取消", ((TextView) activity.findViewById(R.id.tx_right)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_select).getVisibility());
        // Delete with nothing selected only shows a toast asking the user to choose something.
        click(R.id.bt_delete);
        assertEquals("请选择要删除的内容", ShadowToast.getTextOfLatestToast());
        // Checking the second cell, p1, makes the dialog count 1, and p1 is then removed from the
        // server.
        grid.getChildAt(1).findViewById(R.id.image_checkbox).performClick();
        click(R.id.bt_delete);
        confirm("确定要删除1张图片吗？");
        waitForCount(2);
        for (ArticleMediaRoutes.Image image : server.articleMedia.images) {
            assertFalse(image.src.endsWith("p1.png"));
        }
        // After the deletion, edit mode ends and the right button reads 编辑 (edit) again.
        assertEquals("编辑", ((TextView) activity.findViewById(R.id.tx_right)).getText().toString());

        // select all deletes the rest: no data is left
        click(R.id.tx_right);
        // Select-all marks the two remaining images, and its own label turns to 取消 (cancel).
        click(R.id.bt_select);
        assertEquals("取消", ((TextView) activity.findViewById(R.id.bt_select)).getText().toString());
        click(R.id.bt_delete);
        confirm("确定要删除2张图片吗？");
        waitForCount(0);
        // With no images left, the empty view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_nodata_view).getVisibility());
    }
}
