/*
 * Drives PullToRefreshLayout with synthetic touch drags over a header, Pullable content and a
 * footer, and records the listener's refresh and load callbacks in calls. The inflated helper adds
 * the three children and calls onFinishInflate; layout also attaches the listener and lays the
 * view out at 400 px high. The header's return to rest runs on the main looper, so idleUntil idles
 * it in small steps until headerOffset reaches the wanted value or five seconds pass. The last
 * test checks the isAtTop and isAtBottom rules of the Pullable views directly, outside any layout.
 */
package com.lanrezo.baselibrary.view_pull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.lanrezo.baselibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshLayoutTest {
    private Activity activity;
    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time and
     * collects calls from every layout built within that test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Header, Pullable content and footer as the app's layouts include them, not yet laid out. */
    private PullToRefreshLayout inflated(View content) {
        PullToRefreshLayout layout = new PullToRefreshLayout(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflating with attachToRoot false returns the header view itself, so addView places it
        // first, before the content and the footer.
        layout.addView(inflater.inflate(R.layout.refresh_head, layout, false));
        // -1 is MATCH_PARENT for both width and height.
        layout.addView(content, new ViewGroup.LayoutParams(-1, -1));
        layout.addView(inflater.inflate(R.layout.load_more, layout, false));
        layout.onFinishInflate(); // as the inflater does once the children are added
        return layout;
    }

    private PullToRefreshLayout layout(View content) {
        PullToRefreshLayout layout = inflated(content);
        layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout l) {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore(PullToRefreshLayout l) {
                calls.add("load");
            }
        });
        // A fixed height of 400 px lets a three-row list sit at both its top and its bottom at
        // once.
        activity.setContentView(layout, new ViewGroup.LayoutParams(-1, 400));
        ShadowLooper.idleMainLooper();
        return layout;
    }

    private PullableListView list(int rows) {
        PullableListView list = new PullableListView(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            items.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        return list;
    }

    private static void touch(View v, int action, float y) {
        // Builds a single pointer event at x 50 and the given y; recycle returns the pooled event
        // once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A vertical drag of dy in small steps, then release. */
    private static void drag(View v, float dy) {
        // Twenty moves of dy/20 each: with dy 300 the finger goes from y 200 to 500 in 15 px
        // steps, so the layout sees a gradual pull rather than one jump.
        touch(v, MotionEvent.ACTION_DOWN, 200);
        for (int i = 1; i <= 20; i++) {
            touch(v, MotionEvent.ACTION_MOVE, 200 + dy * i / 20);
        }
        touch(v, MotionEvent.ACTION_UP, 200 + dy);
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Uses a 5 s wall-clock limit. Each round advances the looper by 20 ms, then sleeps
        // briefly so work on other threads can post back.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    @Test
    public void pullDownRefreshesAndRollsBack_pullUpLoadsMore() throws Exception {
        final PullToRefreshLayout layout = layout(list(3));
        TextView state = (TextView) layout.findViewById(R.id.state_tv);

        drag(layout, 20); // short of the header's height: no refresh, rolls back
        // The header must roll back fully before the next drag.
        idleUntil(() -> layout.headerOffset == 0);
        assertEquals(Collections.emptyList(), calls);

        // A 300 px pull passes the header's height, so the release starts a refresh at once and
        // the state text says refreshing.
        drag(layout, 300);
        assertEquals(Arrays.asList("refresh"), calls);
        assertEquals(activity.getString(R.string.refreshing), state.getText().toString());
        // While the answer is awaited, the header settles at a positive offset with the refreshing
        // icon shown.
        idleUntil(() -> layout.headerOffset > 0 && layout.findViewById(R.id.refreshing_icon).getVisibility() == View.VISIBLE);

        // Code 0 reports success and shows the state icon. After a second the header rolls back
        // and the text returns to its idle prompt.
        layout.refreshFinish(0);
        assertEquals(activity.getString(R.string.refresh_succeed), state.getText().toString());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.state_iv).getVisibility());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        idleUntil(() -> layout.headerOffset == 0);
        assertEquals(activity.getString(R.string.pull_to_refresh), state.getText().toString());

        drag(layout, -300); // a short list is at its bottom
        // Pulling up on a list that is at its bottom calls onLoadMore, which is logged after the
        // earlier refresh.
        assertEquals(Arrays.asList("refresh", "load"), calls);
        assertEquals(activity.getString(R.string.loading),
                ((TextView) layout.findViewById(R.id.loadstate_tv)).getText().toString());
        // Code 1 reports failure in the footer.
        layout.loadMoreFinish(1);
        assertEquals(activity.getString(R.string.load_fail),
                ((TextView) layout.findViewById(R.id.loadstate_tv)).getText().toString());
    }

    @Test
    public void answerBeforeTheFirstLayout_showsItsResult() {
        // This layout was never attached or laid out, yet the finish calls still update the texts:
        // code 1 gives refresh failure and code 0 gives load success.
        PullToRefreshLayout layout = inflated(list(3));
        layout.refreshFinish(1);
        assertEquals(activity.getString(R.string.refresh_fail),
                ((TextView) layout.findViewById(R.id.state_tv)).getText().toString());
        layout.loadMoreFinish(0);
        assertEquals(activity.getString(R.string.load_succeed),
                ((TextView) layout.findViewById(R.id.loadstate_tv)).getText().toString());
    }

    @Test
    public void pullDisabledOrNotAtTheEdge_startsNothing() {
        PullableListView list = list(3);
        PullToRefreshLayout layout = layout(list);
        // With both pulls disabled, neither direction starts anything, even though a three-row
        // list sits at both of its edges.
        list.setCanPullDown(false);
        list.setCanPullUp(false);
        drag(layout, 300);
        drag(layout, -300);
        assertEquals(Collections.emptyList(), calls);

        PullableListView longList = list(100);
        layout = layout(longList);
        // Position 50 of 100 is neither the top nor the bottom, so drags in both directions are
        // ignored.
        longList.setSelection(50);
        ShadowLooper.idleMainLooper();
        drag(layout, 300);
        drag(layout, -300);
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void pullableRules() {
        // Each Pullable gets a 300 px slot in one FrameLayout, so all of them are laid out in the
        // same pass.
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);

        PullableListView list = list(0);
        PullableGridView grid = new PullableGridView(activity);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>()));
        PullableExpandableListView expandable = new PullableExpandableListView(activity, null);
        PullableScrollView scroll = new PullableScrollView(activity, null);
        LinearLayout tall = new LinearLayout(activity);
        // A minimum height of 5000 px makes the content taller than the 300 px scroll view.
        tall.setMinimumHeight(5000);
        scroll.addView(tall);
        for (View v : new View[]{list, grid, expandable, scroll}) {
            root.addView(v, new FrameLayout.LayoutParams(-1, 300));
        }
        ShadowLooper.idleMainLooper();

        // empty lists: at the top, never at the bottom
        for (Pullable p : new Pullable[]{list, grid, expandable}) {
            assertTrue(p.isAtTop());
            assertFalse(p.isAtBottom());
        }
        // disabled pulls win even over an empty list
        list.setCanPullDown(false);
        grid.setCanPullDown(false);
        assertFalse(list.isAtTop());
        assertFalse(grid.isAtTop());

        // a filled grid at its start and at its end
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            items.add("cell " + i);
        }
        grid.setCanPullDown(true);
        // Sixty cells overflow the 300 px grid, so it starts at its top but not at its bottom;
        // selecting the last cell swaps both answers.
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        ShadowLooper.idleMainLooper();
        assertTrue(grid.isAtTop());
        assertFalse(grid.isAtBottom());
        grid.setSelection(59);
        ShadowLooper.idleMainLooper();
        assertFalse(grid.isAtTop());
        assertTrue(grid.isAtBottom());
        // Disabling pull up overrides being at the end.
        grid.setCanPullUp(false);
        assertFalse(grid.isAtBottom());

        // the expandable list never pulls up, even with all groups shown
        Map<String, String> group = Collections.singletonMap("g", "group");
        // With one group and no children, the expandable list is at its top and still reports no
        // bottom.
        expandable.setAdapter(new SimpleExpandableListAdapter(activity, Arrays.asList(group),
                android.R.layout.simple_expandable_list_item_1, new String[]{"g"}, new int[]{android.R.id.text1},
                Arrays.asList(Collections.<Map<String, String>>emptyList()),
                android.R.layout.simple_list_item_1, new String[]{"g"}, new int[]{android.R.id.text1}));
        ShadowLooper.idleMainLooper();
        assertTrue(expandable.isAtTop());
        assertFalse(expandable.isAtBottom());

        // the scroll view pulls down only when allowed and exactly at scrollY 0, never up
        assertFalse(scroll.isAtTop());
        // The scroll view starts with pull down off. Enabling it makes scrollY 0 count as top, and
        // scrolling 10 px loses that again.
        scroll.setCanPullDown(true);
        assertTrue(scroll.isAtTop());
        scroll.scrollTo(0, 10);
        assertFalse(scroll.isAtTop());
        assertFalse(scroll.isAtBottom());
    }
}
