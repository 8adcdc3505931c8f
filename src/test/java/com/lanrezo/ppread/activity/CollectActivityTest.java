/*
 * Runs CollectActivity against the stub article server with a stored login and twelve collected
 * articles. It checks the first page of ten, a pull down that puts a re-collected article first,
 * and a pull up that loads the remaining two. It then deletes a row after confirming its dialog
 * and checks the result both in the list and on the server. Network answers arrive on other
 * threads, so each check waits with waitFor while idling the main looper.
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

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CollectActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Scrolls to the row first so that its view exists, then reads the title shown in it.
     */
    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tx_collect_news_title)).getText().toString();
    }

    @Test
    public void favouritesListRefreshLoadMoreAndRemoveWithConfirm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReadTests.login(server, context);
        articles(server, 12);
        // Articles are collected in order from 1 to 12, so the newest collection, news 12, comes
        // first in the list.
        for (int id = 1; id <= 12; id++) {
            server.article.collect(PHONE, id);
        }
        final CollectActivity a = Robolectric.buildActivity(CollectActivity.class,
                new Intent(context, CollectActivity.class)).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.lv_collect_list);
        final View pull = a.findViewById(R.id.collect_list_refresh_view);
        // The first page holds 10 of the 12 collections.
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("news 12", title(list, 0));

        server.article.collect(PHONE, 1); // collected again: first
        // The pull down reloads the first page, which is now led by news 1.
        drag(pull, 300);
        waitFor(() -> "news 1".equals(title(list, 0)));
        final String idle = a.getString(R.string.pull_to_refresh);
        // The refresh is done once the header text is back to its idle prompt.
        waitFor(() -> idle.equals(((TextView) a.findViewById(R.id.state_tv)).getText().toString()));

        // Scrolling to the last loaded row puts the list at its bottom, so a pull up loads more.
        row(list, 9);
        drag(pull, -300);
        waitFor(() -> list.getAdapter().getCount() == 12);
        // The order after the refresh is news 1, news 12, news 11 and so on down, so the twelfth
        // row is news 2.
        assertEquals("news 2", title(list, 11));

        // Deletes the first row, news 1, through the confirm dialog. Afterwards news 12 leads the
        // list and the server holds 11 collections, none of them id 1.
        row(list, 0).findViewById(R.id.im_collect_delete).performClick();
        confirm();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("news 12", title(list, 0));
        assertFalse(server.article.collects(PHONE).contains(1));
        assertEquals(11, server.article.collects(PHONE).size());
    }
}
