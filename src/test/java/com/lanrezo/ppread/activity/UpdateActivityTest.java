/*
 * Tests the publish screen, which sends a title, body text and picked pictures to the stub server.
 * pick taps the grid's add cell and answers the picker with a content URI whose stream is
 * registered on the shadow content resolver, so the activity reads PICTURE as the image bytes. One
 * test starts from the news list and follows the round trip, from upload to list reload. The other
 * checks which input is held back and that pictures alone go to the gallery store with no article
 * made.
 */
package com.lanrezo.ppread.activity;

import static com.lanrezo.ppread.ReadTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lanrezo.ppread.R;
import com.lanrezo.ppread.ReadTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import stubserver.ArticleRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * Three bytes are enough to compare what was uploaded with what the server later serves.
     */
    private static final byte[] PICTURE = {7, 7, 7};
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ReadTests.login(server, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the add cell and answers the platform's picker with one picture. */
    private void pick(UpdateActivity activity, int n) {
        GridView grid = activity.findViewById(R.id.gv_update_images);
        // The looper is run first so the grid has laid out its cells; the add cell is its last
        // child.
        ShadowLooper.idleMainLooper();
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // n keeps each picked URI distinct, so a second pick adds a second picture.
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PICTURE));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void type(Activity activity, String title, String text) {
        ((EditText) activity.findViewById(R.id.et_update_title)).setText(title);
        ((EditText) activity.findViewById(R.id.et_update_content)).setText(text);
    }

    @Test
    public void newsWithAnImageIsUploadedAndTheListReloads() throws Exception {
        final MainActivity list = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        list.findViewById(R.id.bt_add_news).performClick();
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, open.intent).setup().get();

        type(activity, "新闻标题", "正文");
        pick(activity, 1);
        // One picked picture plus the add cell makes a count of 2.
        assertEquals(2, ((GridView) activity.findViewById(R.id.gv_update_images)).getAdapter().getCount());
        // tx_right sends; the activity must finish with RESULT_OK once the stub has stored the
        // article.
        activity.findViewById(R.id.tx_right).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ArticleRoutes.Article article = server.article.find(1);
        assertEquals("新闻标题", article.title);
        // The body is stored with an <img> mark appended for the one picture, whose URL is the
        // single entry in images.
        assertEquals("正文<img>", article.content);
        assertEquals(1, article.images.size());
        // the server hands out the picture at its URL
        try (InputStream in = new URL(article.images.get(0)).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            assertArrayEquals(PICTURE, out.toByteArray());
        }

        // Passing the upload's result code back to the list makes it reload, and it then shows the
        // one new article.
        shadowOf(list).receiveResult(open.intent, shadowOf(activity).getResultCode(), null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) list.findViewById(R.id.lv_news_name)).getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void imagesAloneGoToTheGalleryAndNothingIsRefused() throws Exception {
        final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)).setup().get();
        // With no title and no body, sending shows the title prompt; body text without a title is
        // also held back and the screen stays open.
        activity.findViewById(R.id.tx_right).performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        type(activity, "", "只有正文");
        activity.findViewById(R.id.tx_right).performClick();
        assertFalse(activity.isFinishing());

        // With both fields empty and two pictures picked, sending succeeds: articleMedia holds
        // both images and no article 1 is created.
        type(activity, "", "");
        pick(activity, 1);
        pick(activity, 2);
        activity.findViewById(R.id.tx_right).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, server.articleMedia.images.size());
        assertNull(server.article.find(1));
    }
}
