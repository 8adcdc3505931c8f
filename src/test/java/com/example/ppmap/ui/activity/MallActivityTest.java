/*
 * Robolectric tests of the mall list against the goods, comments and orders a test adds to the
 * StubServer's shop. Six goods load as a first page of five, and a pull-up appends the sixth. A
 * further pull-up finds none, and a pull-down reloads the first page. Rows show price, a masked
 * commenter phone and a formatted time, and their image, purchase, logistics and comment controls
 * answer according to the order's state. Each test starts its own server and logs PHONE in first.
 * Answers come back off the main thread, so the static helpers pump the main looper;
 * PayActivitiesTest reuses them.
 */
package com.example.ppmap.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ppmap.R;
import com.example.ppmap.app.AppTestSupport;
import com.example.ppmap.ui.MainActivity;
import com.lanrezo.baselibrary.view_pull.PullToRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MallActivityTest {
    /**
     * Used for the login and as the owner of orders added to the shop; PayActivitiesTest imports
     * it too.
     */
    static final String PHONE = "13812345678";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so each test starts from its own goods, orders and session.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs PHONE in through the login screen (the stub server must run); forgets the launcher it opens. */
    static void login() throws Exception {
        AppTestSupport.login(PHONE, "1234");
        // The login starts the launcher; clearing the application's queue means the next intent a
        // test takes is one its own actions started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Stops the shop: the app's requests still come to this machine, where nothing answers now. */
    private void stopServer() {
        String port = System.getProperty("http.proxyPort");
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    /**
     * Checks the condition up to ten seconds of wall time; each round runs pending main-looper
     * tasks and then sleeps 20 ms, so that callbacks posted from network threads get delivered.
     * Fails with "timed out".
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Only the latest toast is compared. An earlier toast with the same text satisfies it at once,
     * which is why tests call ShadowToast.reset before waiting for a repeated text.
     */
    static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The intent with which a launcher button opens its screen. */
    static Intent launcherIntent(int button, Class<?> type) {
        // The launcher needs the token saved by login. Its click yields the intent together with
        // the extras the launcher adds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the mall as the app does; the shop may answer before the first layout. */
    private MallActivity openMall(Intent intent) {
        // setup runs the activity through create, start and resume; the shop's answer may be
        // delivered while its looper runs.
        return Robolectric.buildActivity(MallActivity.class, intent).setup().get();
    }

    /**
     * One press at (50, 1000), 20 equal moves to 1000 + dy, and a release. For dy = -600 each move
     * is 30 px, ending at y 400: a negative dy pulls up to load more, and a positive one pulls
     * down to refresh.
     */
    private static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 1000, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 1000 + dy * i / 20, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000 + dy, 0));
    }

    /** Waits while the pull result shows and the header or footer rolls back (a real-time timer moves it). */
    private static void waitUntilPullable(MallActivity activity) throws Exception {
        // Advancing the looper clock one second lets delayed steps of the previous pull run. Both
        // the header and the footer must then be back at their resting texts before the next drag
        // is accepted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> activity.getString(R.string.pull_to_refresh).contentEquals(text(activity.getWindow().getDecorView(), R.id.state_tv).getText())
                && activity.getString(R.string.pullup_to_load).contentEquals(text(activity.getWindow().getDecorView(), R.id.loadstate_tv).getText()));
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void goodsLoadRefreshAndPage_imageOpensViewer() throws Exception {
        login();
        // addGoods returns the new goods' id; this one gets one comment, and its three image URLs
        // are used by the viewer checks.
        int first = server.shop.addGoods("保温杯", 99.9, "304不锈钢", "http://img.example:8080/a.png",
                "http://img.example:8080/b.png", "http://img.example:8080/c.png");
        long time = 1500000000000L;
        server.shop.addComment(first, "13912345678", "很好用", time);
        int last = 0;
        // Adds goods 2 to 6, six goods in all; last keeps the sixth's id.
        for (int i = 2; i <= 6; i++) {
            last = server.shop.addGoods("商品" + i, i, "描述" + i, "http://img.example:8080/" + i + "a.png",
                    "http://img.example:8080/" + i + "b.png", "http://img.example:8080/" + i + "c.png");
        }
        final MallActivity activity = openMall(launcherIntent(R.id.bt_main_mall, MallActivity.class));
        final ListView list = activity.findViewById(R.id.listView);
        // The first page holds five of the six goods, and a non-zero child count means the rows
        // are laid out.
        waitFor(() -> list.getAdapter().getCount() == 5 && list.getChildCount() > 0);

        View row = list.getChildAt(0);
        assertEquals("保温杯", text(row, R.id.text_name).getText().toString());
        // 99.9 is shown as "¥99": the fraction is dropped, not rounded.
        assertEquals("¥99", text(row, R.id.text_pric).getText().toString());
        assertEquals("304不锈钢", text(row, R.id.text_describe).getText().toString());
        ViewGroup comments = row.findViewById(R.id.viewgrup);
        assertEquals(1, comments.getChildCount());
        // The commenter phone keeps its first three and last four digits: 13912345678 becomes
        // 139****5678.
        assertEquals("139****5678", text(comments, R.id.text_evaluate_name).getText().toString());
        assertEquals("很好用", text(comments, R.id.text_evaluate_content).getText().toString());
        // The comment time is formatted in the default time zone with this pattern.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)),
                text(comments, R.id.text_evaluate_time).getText().toString());

        // the second image of the first goods opens the viewer at that image; a tap there closes it
        ViewPager pager = row.findViewById(R.id.viewpage);
        // Jumps to the second image without animation; idling the looper lays the pager out again.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen, so
            // only that image is tapped.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).findViewById(R.id.Pager_ImageView).performClick();
            }
        }
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the position as the string "1" and all the goods' image URLs in order.
        assertEquals("1", viewer.getStringExtra("position"));
        assertEquals("http://img.example:8080/b.png", viewer.getStringArrayExtra("imgs")[1]);
        PageActivity page = Robolectric.buildActivity(PageActivity.class, viewer).setup().get();
        ViewPager pages = page.findViewById(R.id.activity_page);
        // The viewer opens at the tapped image.
        assertEquals(1, pages.getCurrentItem());
        ((ViewGroup) pages.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(page.isFinishing());

        // a reused row shows its own comment text, none where nothing was typed
        EditText input = row.findViewById(R.id.edit_evaluate);
        input.setText("好");
        // getView reuses row for position 1. The text typed for position 0 must not show there,
        // and reusing the row for position 0 again brings "好" back, so typed text is kept per
        // position.
        assertEquals("", ((EditText) list.getAdapter().getView(1, row, list).findViewById(R.id.edit_evaluate)).getText().toString());
        assertEquals("好", ((EditText) list.getAdapter().getView(0, row, list).findViewById(R.id.edit_evaluate)).getText().toString());

        // pull up: the next page (one goods) follows the first; pull up again: no more goods
        PullToRefreshLayout refresh = activity.findViewById(R.id.refresh_view);
        // Putting the list at its last row lets the layout accept a pull-up.
        list.setSelection(4);
        ShadowLooper.idleMainLooper();
        drag(refresh, -600);
        // Five plus the one goods of the second page.
        waitFor(() -> list.getAdapter().getCount() == 6);
        // The first page is kept, and the new goods follows it.
        assertEquals("保温杯", text(list.getAdapter().getView(0, null, list), R.id.text_name).getText().toString());
        list.setSelection(5);
        ShadowLooper.idleMainLooper();
        // A child index is the list position minus the first visible position.
        View sixth = list.getChildAt(5 - list.getFirstVisiblePosition());
        assertEquals("商品6", text(sixth, R.id.text_name).getText().toString());
        // the reused row acts on the goods it now shows
        sixth.findViewById(R.id.but_purchase).performClick();
        // The purchase intent carries the sixth goods' id as a string, even though the row was
        // laid out for another position.
        assertEquals(String.valueOf(last), shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
        ViewPager shown = sixth.findViewById(R.id.viewpage);
        shown.getChildAt(0).findViewById(R.id.Pager_ImageView).performClick();
        assertEquals("http://img.example:8080/6a.png", shadowOf(activity).getNextStartedActivity().getStringArrayExtra("imgs")[0]);
        // The next pull only starts once the previous result has gone; a pull that finds nothing
        // shows "暂无商品".
        waitUntilPullable(activity);
        drag(refresh, -600);
        waitForToast("暂无商品");

        // pull down: the first page again
        waitUntilPullable(activity);
        // The list must be at its top for a pull-down.
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        drag(refresh, 600);
        // A refresh replaces the list with the first page, so six rows become five.
        waitFor(() -> list.getAdapter().getCount() == 5);
    }

    @Test
    public void noGoodsOrNoNetwork_refreshFails() throws Exception {
        login();
        // Built without the launcher's intent and with no goods in the shop.
        MallActivity activity = openMall(null);
        waitForToast("暂无商品");
        PullToRefreshLayout refresh = activity.findViewById(R.id.refresh_view);
        TextView header = activity.findViewById(R.id.state_tv);
        // Clears the first "暂无商品" so the next wait needs a new toast.
        ShadowToast.reset();
        // Lets the header return to rest before the drag.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        drag(refresh, 600);
        waitForToast("暂无商品");
        // An empty refresh shows this header text as well as the toast.
        assertEquals("刷新失败", header.getText().toString());

        stopServer();
        waitUntilPullable(activity);
        drag(refresh, 600);
        // With nothing answering, the toast changes but the header still shows a failed refresh.
        waitForToast("网络开小差了");
        assertEquals("刷新失败", header.getText().toString());
    }

    @Test
    public void goodsWithFewOrNoImages() throws Exception {
        login();
        // Goods with zero, one and two image URLs.
        server.shop.addGoods("无图", 1, "a");
        server.shop.addGoods("一图", 2, "b", "http://img.example:8080/1.png");
        server.shop.addGoods("两图", 3, "c", "http://img.example:8080/2.png", "http://img.example:8080/3.png");
        MallActivity activity = openMall(null);
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getChildCount() == 3);
        ViewPager two = list.getChildAt(2).findViewById(R.id.viewpage);
        // With the second image current, every page of the two-image pager is created.
        two.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // The pager of each row has one page per image URL: zero, one and two.
        assertEquals(0, ((ViewPager) list.getChildAt(0).findViewById(R.id.viewpage)).getChildCount());
        assertEquals(1, ((ViewPager) list.getChildAt(1).findViewById(R.id.viewpage)).getChildCount());
        assertEquals(2, two.getChildCount());
    }

    @Test
    public void buyLogisticsAndComment() throws Exception {
        login();
        int shipped = server.shop.addGoods("已发货商品", 10, "a", "http://img.example:8080/1.png",
                "http://img.example:8080/2.png", "http://img.example:8080/3.png");
        int paid = server.shop.addGoods("待发货商品", 20, "b", "http://img.example:8080/4.png",
                "http://img.example:8080/5.png", "http://img.example:8080/6.png");
        int unpaid = server.shop.addGoods("未购买商品", 30, "c", "http://img.example:8080/7.png",
                "http://img.example:8080/8.png", "http://img.example:8080/9.png");
        // Order states: "2" carries a company and a tracking number, "1" has none yet, and "0" is
        // unpaid.
        server.shop.addOrder(PHONE, shipped, "2", "顺丰速运", "SF1234567890");
        server.shop.addOrder(PHONE, paid, "1", "", "");
        server.shop.addOrder(PHONE, unpaid, "0", "", "");
        MallActivity activity = openMall(null);
        final ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getChildCount() == 3);

        list.getChildAt(0).findViewById(R.id.but_purchase).performClick();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(String.valueOf(shipped), purchase.getStringExtra("id"));

        // Logistics waits for the shop's answer. peekNextStartedActivity waits without removing
        // the intent, which the next line then takes.
        list.getChildAt(0).findViewById(R.id.rel_logistics).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent logistics = shadowOf(activity).getNextStartedActivity();
        LogisticsActivity shown = Robolectric.buildActivity(LogisticsActivity.class, logistics).setup().get();
        assertEquals("顺丰速运", ((TextView) shown.findViewById(R.id.text_logistics_company)).getText().toString());
        assertEquals("SF1234567890", ((TextView) shown.findViewById(R.id.text_logistics_nub)).getText().toString());

        list.getChildAt(1).findViewById(R.id.rel_logistics).performClick();
        // State "1" and state "0" answer with toasts instead of the logistics screen, and the area
        // stays clickable.
        waitForToast("您的包裹正在整装待发");
        list.getChildAt(2).findViewById(R.id.rel_logistics).performClick();
        waitForToast("您尚未购买该商品！");
        assertTrue(list.getChildAt(2).findViewById(R.id.rel_logistics).isClickable());

        View unpaidRow = list.getChildAt(2);
        unpaidRow.findViewById(R.id.but_submit).performClick();
        // An empty comment is refused at once, without a request.
        assertEquals("请填写评论内容", ShadowToast.getTextOfLatestToast());
        ((EditText) unpaidRow.findViewById(R.id.edit_evaluate)).setText("不错");
        unpaidRow.findViewById(R.id.but_submit).performClick();
        // Comments from a goods that was not bought are refused.
        waitForToast("您尚未购买该商品,无法提交评价");

        View progress = activity.findViewById(R.id.progressBar);
        View shippedRow = list.getChildAt(0);
        ((EditText) shippedRow.findViewById(R.id.edit_evaluate)).setText("物流很快");
        shippedRow.findViewById(R.id.but_submit).performClick();
        // Submitting clears the input at once.
        assertEquals("", ((EditText) shippedRow.findViewById(R.id.edit_evaluate)).getText().toString());
        // The progress bar shows while the comment is sent. Advancing the clock three seconds lets
        // the delayed result run: the success toast shows, the bar hides, and no screen opens.
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // without the shop server both buttons answer and can be tapped again
        stopServer();
        View logisticsArea = shippedRow.findViewById(R.id.rel_logistics);
        logisticsArea.performClick();
        waitForToast("网络开小差了");
        assertTrue(logisticsArea.isClickable());
        // Cleared so that the comment's failure toast has to be a new one.
        ShadowToast.reset();
        ((EditText) shippedRow.findViewById(R.id.edit_evaluate)).setText("再评");
        shippedRow.findViewById(R.id.but_submit).performClick();
        waitForToast("网络开小差了");
        // After a failure both buttons can be tapped again.
        assertTrue(shippedRow.findViewById(R.id.but_submit).isClickable());
    }
}
