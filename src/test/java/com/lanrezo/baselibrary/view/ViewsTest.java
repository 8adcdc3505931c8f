/*
 * Exercises four widgets inside a plain Activity built for each test: LoadingDialog's Back
 * handling, TimerButton's countdown restored from SharedPreferences, SpecialTextView's attributes
 * and gradients, and ListViewInScrollView's full height. Time is driven through ShadowLooper, so a
 * countdown advances by idling the main looper for a set duration rather than by real waiting.
 * SpecialTextView's inner stroke view is reached through reflection on its private field.
 */
package com.lanrezo.baselibrary.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrezo.baselibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup brings the blank activity to resumed, so views placed in it get attached and laid
        // out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sends a full press, down and then up, and lets the looper run any dismissal the dialog
     * posts.
     */
    private static void pressBack(LoadingDialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadingDialog_backClosesOnlyWhenCancelable_callerListenerFirst() {
        LoadingDialog dialog = new LoadingDialog(activity);
        final List<String> keys = new ArrayList<>();
        // The listener logs each key together with whether the dialog was still showing, so the
        // order against the dialog's own handling can be read back afterwards.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                keys.add(keyCode + (((LoadingDialog) d).isShowing() ? " showing" : " closed"));
                return false;
            }
        });
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.loading_bg).getVisibility());
        assertNotNull(dialog.findViewById(R.id.loading_circle).getAnimation());

        // The dialog starts not cancelable here: both events reach the listener, giving two
        // entries, and the dialog stays up.
        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(2, keys.size());

        // Once the dialog is cancelable, the third entry still says "showing", which shows the
        // caller's listener runs before the dialog closes.
        dialog.setCancelable(true);
        pressBack(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(KeyEvent.KEYCODE_BACK + " showing", keys.get(2));
    }

    /**
     * Seeds the preference the button reads, keyed by the activity class name, then attaches a new
     * button so it restores from it. As written here, the value is the start time in
     * elapsedRealtime milliseconds, the length in seconds and the caption prefix, joined by ';'.
     * commit() writes the value before the button reads it.
     */
    private TimerButton attachTimer(String saved) {
        SharedPreferences prefs = activity.getSharedPreferences("TimerButton", Context.MODE_PRIVATE);
        prefs.edit().putString(Activity.class.getName(), saved).commit();
        TimerButton button = new TimerButton(activity);
        button.setText("获取验证码");
        activity.setContentView(button);
        ShadowLooper.idleMainLooper();
        return button;
    }

    @Test
    public void timerButton_restoresCountdownAndResets() {
        // The countdown started 10 s ago and runs 60 s, so 60 - 10 = 50 seconds remain, shown as
        // the prefix followed by 50秒.
        long start = SystemClock.elapsedRealtime() - 10_000;
        TimerButton button = attachTimer(start + ";60;重新发送");
        assertEquals("重新发送50秒", button.getText().toString());
        assertFalse(button.isEnabled());

        // After 20 more seconds the display reads 50 - 20 = 30.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("重新发送30秒", button.getText().toString());

        // 31 more seconds goes past zero (30 - 31 < 0). The button returns to its own caption, is
        // enabled again and drops the saved entry.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isEnabled());
        assertFalse(activity.getSharedPreferences("TimerButton", 0).contains(Activity.class.getName()));

        // malformed values are ignored
        for (String bad : new String[]{"abc;60;x", SystemClock.elapsedRealtime() + ";60;"}) {
            // A start that is not a number, or a value with an empty prefix, leaves the button
            // idle with its caption.
            button = attachTimer(bad);
            assertEquals("获取验证码", button.getText().toString());
            assertTrue(button.isEnabled());
        }
    }

    @Test
    public void timerButton_reattachedMidCountdownStillResetsToItsCaption() {
        TimerButton button = attachTimer((SystemClock.elapsedRealtime() - 10_000) + ";60;重新发送");
        // Detaching and reattaching mid countdown keeps the saved start: the text still shows 50
        // seconds, and 51 s later the button resets.
        activity.setContentView(new View(activity));
        activity.setContentView(button);
        ShadowLooper.idleMainLooper();
        assertEquals("重新发送50秒", button.getText().toString());

        ShadowLooper.idleMainLooper(51, TimeUnit.SECONDS);
        assertEquals("获取验证码", button.getText().toString());
    }

    /**
     * Builds the view from an attribute set with a green stroke, a 4px stroke width and the given
     * gradient mode.
     */
    private SpecialTextView special(String gradientModel) throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.strokeColor, "#ff00ff00")
                .addAttribute(R.attr.strokeWidth, "4px")
                .addAttribute(R.attr.gradientModel, gradientModel)
                .build();
        SpecialTextView view = new SpecialTextView(activity, attrs);
        view.setText("text");
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    public void specialTextView_readsAttributes_gradientModes() throws Exception {
        SpecialTextView view = special("1");
        // strokeView is private, so reflection is used to reach the outline TextView drawn behind
        // the text.
        Field f = SpecialTextView.class.getDeclaredField("strokeView");
        f.setAccessible(true);
        TextView stroke = (TextView) f.get(view);
        assertEquals(Color.GREEN, stroke.getCurrentTextColor());
        assertEquals(4f, stroke.getPaint().getStrokeWidth(), 0.01f);
        assertEquals(Paint.Style.STROKE, stroke.getPaint().getStyle());
        assertEquals("text", stroke.getText().toString());
        // Mode 1 leaves the main paint without a shader, while modes 2 and 3 each set one.
        assertNull(view.getPaint().getShader());

        assertNotNull(special("2").getPaint().getShader());
        assertNotNull(special("3").getPaint().getShader());
    }

    @Test
    public void listViewInScrollView_measuresEveryRow() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            rows.add("row " + i);
        }
        ListViewInScrollView list = new ListViewInScrollView(activity, null);
        // A zero divider makes the expected height an exact multiple of one row's height.
        list.setDividerHeight(0);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        activity.setContentView(scroll);
        ShadowLooper.idleMainLooper();

        // Measures a single row alone, at the list's width and with unbounded height.
        View row = list.getAdapter().getView(0, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(row.getMeasuredHeight() > 0);
        // Inside a ScrollView the list takes the height of all 30 rows, not just a visible window,
        // and creates a child for every row.
        assertEquals(30 * row.getMeasuredHeight(), list.getMeasuredHeight());
        assertEquals(30, list.getChildCount());
    }
}
