/*
 * Tests two activity helpers under Robolectric. The shared ActivityStack finishes, on finishAll,
 * every activity that was added and not removed since. ActivityRecycler.recycle strips an
 * activity: it nulls its object fields, dismisses its shown dialog, empties image drawables and
 * backgrounds, and removes the views from the content frame, while int fields keep their values.
 */
package com.live.common.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.live.utils.ActivityRecycler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStackTest {

    /**
     * Holds one field of each kind recycle meets: a String, an int, an image view with a drawable
     * and a showing dialog, all under a root with a background.
     */
    public static class HeavyActivity extends Activity {
        String title = "title";
        int count = 7;
        ImageView image;
        Dialog dialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setBackground(new ColorDrawable(0xff00ff00));
            image = new ImageView(this);
            image.setImageDrawable(new ColorDrawable(0xffff0000));
            root.addView(image);
            setContentView(root);
            dialog = new Dialog(this);
            dialog.show();
        }
    }

    @Test
    public void finishAll_finishesTheAddedActivities() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        Activity removed = Robolectric.buildActivity(Activity.class).setup().get();
        // The stack is one instance shared by all tests, so whatever a test adds stays in it
        // unless removed.
        ActivityStack stack = ActivityStack.getInstance();
        stack.add(first);
        stack.add(second);
        stack.add(removed);
        // Removing before finishAll keeps this activity out, which the third assertion checks.
        stack.remove(removed);

        stack.finishAll();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        assertFalse(removed.isFinishing());
        // Takes the finished activities back out so the shared stack is empty for the next test.
        stack.remove(first);
        stack.remove(second);
    }

    @Test
    public void recycle_clearsFieldsViewsAndImages() {
        HeavyActivity activity = Robolectric.buildActivity(HeavyActivity.class).setup().get();
        // Keeps these objects before recycle nulls the fields, so their own state can be checked
        // afterwards.
        ImageView image = activity.image;
        Dialog dialog = activity.dialog;
        // android.R.id.content is the frame that setContentView put the root into, so its first
        // child is the root.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        FrameLayout root = (FrameLayout) content.getChildAt(0);

        ActivityRecycler.recycle(activity);

        assertNull(activity.title);
        assertNull(activity.image);
        assertNull(activity.dialog);
        // An int field cannot be nulled and keeps its value.
        assertEquals(7, activity.count);
        assertFalse(dialog.isShowing());
        assertNull(image.getDrawable());
        assertNull(root.getBackground());
        assertEquals(0, content.getChildCount());
    }
}
