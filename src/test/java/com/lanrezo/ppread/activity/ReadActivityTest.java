/*
 * Exercises the article reader against a stub server, with a session made before each test:
 * paging, text size, the image overlay, load failure and voice control. article stores a long
 * article with one image mark on the stub and records it as read, as the list does before opening
 * it. open builds the reader for an id through setup. The tx_page label reads "current/total", and
 * the tests wait for its slash before turning pages. Time is moved on with ShadowLooper so touch,
 * resize and voice handling run on the main looper between assertions.
 */
package com.lanrezo.ppread.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.speech.EventManagerFactory;
import com.lanrezo.baselibrary.utils.DensityHelper;
import com.lanrezo.ppread.R;
import com.lanrezo.ppread.ReadTests;
import com.lanrezo.ppread.db.ReadNewsDao;
import com.lanrezo.ppread.entity.ReadNews;
import com.lanrezo.ppread.view.PageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
        ReadTests.login(server, context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The reader as the list opens it (the list has recorded the article as read). */
    private ActivityController<ReadActivity> open(int id) {
        Intent intent = new Intent(context, ReadActivity.class).putExtra("newsKey", id);
        return Robolectric.buildActivity(ReadActivity.class, intent).setup();
    }

    private int article() {
        // The text before the <img> mark becomes the first page's text view, with the picture
        // after it; sixty numbered paragraphs follow so the article needs more than two pages.
        StringBuilder text = new StringBuilder("开头一段。<img>");
        for (int i = 0; i < 60; i++) {
            text.append("第").append(i).append("段文字，用来把文章分成好几页。\n");
        }
        // add returns the stored article, whose id is the one the reader is opened with.
        int id = server.article.add("标题", text.toString(), Arrays.asList("http://192.168.1.115:8309/article/api/upload/x.png")).id;
        ReadNewsDao dao = new ReadNewsDao(context);
        dao.insert(new ReadNews(id, System.currentTimeMillis()));
        dao.close();
        return id;
    }

    private static String page(ReadActivity activity) {
        return ((TextView) activity.findViewById(R.id.tx_page)).getText().toString();
    }

    /**
     * Pagination ends after setup returns; until then tx_page has no slash, so this polls for one.
     */
    private static void waitPaged(final ReadActivity activity) throws Exception {
        ReadTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page(activity).contains("/");
            }
        });
    }

    /**
     * Sends one or two down and up pairs at (3, 3), the second pair 100 ms after the first, then
     * runs the main looper 400 ms on so that delayed tap handling has fired before the caller
     * checks the page.
     */
    private static void tap(View v, boolean twice) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            // Both pairs share downTime t; each down is at t + i * 100 and its up 30 ms later.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 3, 3, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 30, MotionEvent.ACTION_UP, 3, 3, 0));
        }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void pagesTurnResizeAndReopenOnTheSavedPage() throws Exception {
        int id = article();
        ActivityController<ReadActivity> controller = open(id);
        ReadActivity activity = controller.get();
        waitPaged(activity);
        // count keeps the "/total" part, so each later label is checked as a page number followed
        // by it.
        String count = page(activity).substring(page(activity).indexOf('/'));
        assertTrue(Integer.parseInt(count.substring(1)) > 2);
        assertEquals("1" + count, page(activity));

        // the first page holds the text before the mark and the article's image
        ViewGroup first = activity.findViewById(R.id.view_news_detail);
        assertEquals("开头一段。", ((TextView) first.getChildAt(0)).getText().toString());
        assertTrue(first.getChildAt(1) instanceof ImageView);
        assertEquals(DensityHelper.spToPx(activity, 14), (int) ((TextView) first.getChildAt(0)).getLineSpacingExtra());

        // A single tap moves one page on, 1 to 2 and then 2 to 3; a double tap moves one page
        // back, 3 to 2.
        tap(activity.findViewById(R.id.view_news_detail), false);
        assertEquals("2" + count, page(activity));
        tap(activity.findViewById(R.id.view_news_detail), false);
        assertEquals("3" + count, page(activity));
        tap(activity.findViewById(R.id.view_news_detail), true);
        assertEquals("2" + count, page(activity));

        // the text size grows to 22, wraps to 18, and paginates again each time
        Button size = activity.findViewById(R.id.bt_text_size);
        // Each click steps the text size, from the default to 22, then 18, then 20 sp; 1100 ms of
        // looper time lets each repagination finish, and the first text view is compared with
        // spToPx within half a pixel.
        for (int sp : new int[] {22, 18, 20}) {
            size.performClick();
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            TextView text = (TextView) ((ViewGroup) activity.findViewById(R.id.view_news_detail)).getChildAt(0);
            assertEquals(DensityHelper.spToPx(activity, sp), text.getTextSize(), 0.5f);
        }
        assertEquals("2" + count, page(activity));
        // The reader is destroyed and opened anew for the same id, and must come back on page 2.
        controller.pause().stop().destroy();

        activity = open(id).get();
        waitPaged(activity);
        assertEquals("2" + count, page(activity));
    }

    @Test
    public void pageViewTakesItsSizeFromTheFirstMeasure() {
        // Measuring a bare PageView exactly at 480 by 800 gives it its size; a touch at x 300 lies
        // past half of 480, so it is not on the left.
        PageView view = new PageView(context);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.setTouchPoint(300, 700); // in the right half: the right corner turns
        assertFalse(view.isTouchOnLeft());
    }

    @Test
    public void imageOpensInTheOverlayAndBackClosesIt() throws Exception {
        ReadActivity activity = open(article()).get();
        waitPaged(activity);
        ViewGroup first = activity.findViewById(R.id.view_news_detail);
        // Child 1 of the first page is the article's image; clicking it shows the overlay.
        first.getChildAt(1).performClick();
        View overlay = activity.findViewById(R.id.parent);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The first back press only hides the overlay, once 1000 ms of looper time has run; the
        // second finishes the activity.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadShowsTheMessageAndCloses() throws Exception {
        // The stub has no article 999; the wait requires a showing dialog that has a
        // dialog_message view, and its positive button must finish the reader.
        final ReadActivity activity = open(999).get();
        ReadTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("文章不存在", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voiceCommandsTurnThePageAndClose() throws Exception {
        ReadActivity activity = open(article()).get();
        waitPaged(activity);
        String count = page(activity).substring(page(activity).indexOf('/'));
        Button voice = activity.findViewById(R.id.bt_go_page);

        // The voice button toggles listening, with the label 结束 while on and 声控 while off.
        voice.performClick();
        assertEquals("结束", voice.getText().toString());
        ShadowLooper.idleMainLooper();
        // EventManagerFactory.hear delivers recognized text; this phrase moves from page 1 to 2,
        // and the next two together move exactly one page more, to 3.
        EventManagerFactory.hear("过");
        ShadowLooper.idleMainLooper();
        assertEquals("2" + count, page(activity));
        EventManagerFactory.hear("周");
        EventManagerFactory.hear("你好");
        ShadowLooper.idleMainLooper();
        assertEquals("3" + count, page(activity));

        // off: nothing is heard
        voice.performClick();
        assertEquals("声控", voice.getText().toString());
        ShadowLooper.idleMainLooper();
        // With listening off the phrase changes nothing; after turning it on again, the last
        // phrase finishes the reader.
        EventManagerFactory.hear("嗯");
        ShadowLooper.idleMainLooper();
        assertEquals("3" + count, page(activity));

        voice.performClick();
        EventManagerFactory.hear("退");
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
