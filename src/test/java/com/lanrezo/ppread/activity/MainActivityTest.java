/*
 * Exercises the news list screen against a stub server, with a session made by ReadTests.login
 * before each test. Tests seed articles on the stub, start the activity through setup, and poll
 * with waitFor until an adapter count, a visibility or a toast shows that background work has
 * ended. They cover refresh and load-more paging, the empty and error views, collecting and
 * deleting. They also check how the read-news table and a newsid.txt file on external storage
 * decide which titles are grayed. The private helpers only look up views and their text so the
 * assertions stay short.
 */
package com.lanrezo.ppread.activity;

import static com.lanrezo.ppread.ReadTests.PHONE;
import static com.lanrezo.ppread.ReadTests.articles;
import static com.lanrezo.ppread.ReadTests.confirm;
import static com.lanrezo.ppread.ReadTests.drag;
import static com.lanrezo.ppread.ReadTests.row;
import static com.lanrezo.ppread.ReadTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrezo.ppread.R;
import com.lanrezo.ppread.ReadTests;
import com.lanrezo.ppread.db.ReadNewsDao;
import com.lanrezo.ppread.entity.ReadNews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds, used to date read records relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;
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

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lv_news_name);
    }

    /**
     * Reads the title text of the row at position, as handed back by ReadTests.row.
     */
    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tx_news_title)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listLoadsRefreshesAndLoadsMoreUntilTheLastPage() throws Exception {
        // Fifteen articles give a first page of ten, newest first, so news 15 heads the list and
        // five remain for a second page.
        articles(server, 15);
        final MainActivity a = start();
        final ListView list = list(a);
        final View pull = a.findViewById(R.id.news_list_refresh_view);
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("news 15", title(list, 0));
        assertEquals("text of news 15", ((TextView) row(list, 0).findViewById(R.id.tx_news_content)).getText().toString());

        // The sixteenth article is added after the first load, so only a refresh can bring it to
        // the top.
        server.article.add("news 16", "new", Arrays.<String>asList());
        // A downward drag of 300 refreshes; news 16 must then be first and the header must go back
        // to its idle pull_to_refresh text.
        drag(pull, 300);
        waitFor(() -> "news 16".equals(title(list, 0)));
        final String idle = a.getString(R.string.pull_to_refresh);
        waitFor(() -> idle.equals(text(a, R.id.state_tv)));

        row(list, 9);
        drag(pull, -300);
        // After the refresh the ten rows are news 16 to news 7; loading more adds the six left on
        // page 2, news 6 to news 1, for 16 rows with news 1 last.
        waitFor(() -> list.getAdapter().getCount() == 16);
        assertEquals("news 1", title(list, 15));
        final String pullUp = a.getString(R.string.pullup_to_load);
        waitFor(() -> pullUp.equals(text(a, R.id.loadstate_tv)));

        row(list, 15);
        drag(pull, -300); // page 2 was the last one: nothing more is asked for
        // The footer text is checked without waiting, because no request is made once the last
        // page has been loaded.
        assertEquals(a.getString(R.string.load_fail), text(a, R.id.loadstate_tv));
        assertEquals(16, list.getAdapter().getCount());
    }

    @Test
    public void emptyShowsNoData_serverDownShowsTheErrorViewWhoseRetryOpensSettings() throws Exception {
        // With no articles seeded, the start shows the no-data view and hides the refresh view.
        final MainActivity empty = start();
        waitFor(() -> empty.findViewById(R.id.main_nodata_view).getVisibility() == View.VISIBLE);
        assertEquals("暂无数据，点击右上角创建一个吧", text(empty, R.id.tx_no_data_tip));
        assertEquals(View.GONE, empty.findViewById(R.id.news_list_refresh_view).getVisibility());

        // down makes the stub fail requests, which must bring up the error view and a network
        // toast.
        server.article.down = true;
        final MainActivity a = start();
        waitFor(() -> a.findViewById(R.id.main_error_view).getVisibility() == View.VISIBLE);
        assertEquals("网络开小差了", ShadowToast.getTextOfLatestToast());
        // Retry starts the system settings screen for a result instead of reloading at once; the
        // reload comes when that result arrives, even as RESULT_CANCELED.
        a.findViewById(R.id.bt_try_again).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());

        // The server is restored and given one article before the settings result is delivered, so
        // the reload it triggers finds exactly one row.
        server.article.down = false;
        articles(server, 1);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> list(a).getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.news_list_refresh_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.main_error_view).getVisibility());
    }

    @Test
    public void collectSaysSaved_confirmedDeleteRemovesTheItemAndItsReadRecord() throws Exception {
        articles(server, 3);
        // A read record for article 3 is stored first, so the delete must also clear it from the
        // read-news table.
        final ReadNewsDao dao = new ReadNewsDao(context);
        dao.insert(new ReadNews(3, System.currentTimeMillis()));
        MainActivity a = start();
        final ListView list = list(a);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // Row 0 holds article 3, the newest; its im_top button collects it, and the stub must then
        // list article 3 among the collects for PHONE.
        row(list, 0).findViewById(R.id.im_top).performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(3), server.article.collects(PHONE));

        row(list, 0).findViewById(R.id.im_delete).performClick();
        // The delete waits for confirmation; once confirm answers it, the article is gone from the
        // stub, two rows remain with news 2 first, and the table's id string is only a comma.
        confirm();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("news 2", title(list, 0));
        assertNull(server.article.find(3));
        assertEquals(",", dao.queryNewsIds("SELECT * FROM readNews", null));
        dao.close();
    }

    @Test
    public void collectAnsweredByAPageOrAnEmptyBodySaysTheNetworkFailed() throws Exception {
        articles(server, 1);
        final ListView list = list(start());
        waitFor(() -> list.getAdapter().getCount() == 1);
        // An HTML page and an empty body in place of the collect reply must each end in the same
        // network-failure toast.
        for (String page : new String[] {"<html>请先登录 Wi-Fi</html>", ""}) {
            server.article.page = page;
            // The toast count is taken before each click because both passes show the same text,
            // so only a rise in the count shows that a new toast appeared.
            final int shown = ShadowToast.shownToastCount();
            row(list, 0).findViewById(R.id.im_top).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > shown);
            assertEquals("网络开小差了", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void openingANewsRecordsItAsReadAndOpensTheReader() throws Exception {
        articles(server, 2);
        final ReadNewsDao dao = new ReadNewsDao(context);
        long now = System.currentTimeMillis();
        dao.insert(new ReadNews(7, now - 40 * DAY)); // older than 30 days: deleted
        dao.insert(new ReadNews(8, now - 2 * DAY));
        // newsid.txt holds ids in the same comma-bounded form; the start merges them into the
        // table and deletes the file, which is why the wait also checks that it is gone.
        final File ids = new File(Environment.getExternalStorageDirectory(), "com.lanrezo.ppread/newsid.txt");
        ids.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(ids)) {
            out.write(",1,9,".getBytes("UTF-8"));
        }

        MainActivity a = start();
        final ListView list = list(a);
        waitFor(() -> list.getAdapter().getCount() == 2 && !ids.exists());
        // Record 7, forty days old, is dropped and record 8 kept, then ids 1 and 9 from the file
        // follow, giving ",8,1,9,".
        assertEquals(",8,1,9,", dao.queryNewsIds("SELECT * FROM readNews", null));
        // Titles whose id is in the table turn text_gray_one and others stay text_black_one; with
        // articles 2 and 1, row 1 is article 1 and gray, row 0 is article 2 and black.
        final int gray = context.getResources().getColor(R.color.text_gray_one);
        final TextView read = (TextView) row(list, 1).findViewById(R.id.tx_news_title);
        waitFor(() -> read.getCurrentTextColor() == gray);
        TextView unread = (TextView) row(list, 0).findViewById(R.id.tx_news_title);
        assertEquals(context.getResources().getColor(R.color.text_black_one), unread.getCurrentTextColor());

        // Clicking row 0 opens the reader with newsKey 2, appends 2 to the table and grays that
        // title in place, while the list stays open.
        row(list, 0).performClick();
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra("newsKey", 0));
        assertEquals(",8,1,9,2,", dao.queryNewsIds("SELECT * FROM readNews", null));
        assertEquals(gray, ((TextView) row(list, 0).findViewById(R.id.tx_news_title)).getCurrentTextColor());
        assertFalse(a.isFinishing());
        dao.close();
    }
}
