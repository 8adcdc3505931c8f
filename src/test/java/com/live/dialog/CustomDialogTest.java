/*
 * Tests CustomDialog.Builder. Parts given empty or null text, or never set, are GONE, and the
 * others show their text. A button click calls its listener with the button's which value and then
 * dismisses; a button without a listener still dismisses.
 */
package com.live.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.example.ppmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void emptyPartsAreGone_buttonRunsListenerAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<>();
        // An empty title and a null negative text test both ways of leaving a part out; the
        // neutral button is never set at all.
        new CustomDialog.Builder(activity)
                .setTitle("")
                .setMessage("保存成功")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clicks.add(which);
                    }
                })
                .setNegativeButton(null, null)
                .show();
        // Lets the main looper run what show posted before the dialog is read.
        ShadowLooper.idleMainLooper();
        // The dialog is taken as the latest one Robolectric saw shown.
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_neutral).getVisibility());
        assertEquals("保存成功", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        TextView positive = (TextView) dialog.findViewById(R.id.dialog_positive);
        assertEquals("确定", positive.getText().toString());

        positive.performClick();
        // Runs queued work so the listener and the dismiss have happened before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks.size());
        // The listener receives DialogInterface.BUTTON_POSITIVE as which for the positive button.
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertFalse(dialog.isShowing());

        // a button without a listener still dismisses; no message hides the message
        CustomDialog second = new CustomDialog.Builder(activity).setTitle("提示").setNegativeButton("取消", null).create();
        // create builds the dialog without showing it; its views are read only after show.
        second.show();
        assertEquals(View.GONE, second.findViewById(R.id.dialog_message).getVisibility());
        second.findViewById(R.id.dialog_negative).performClick();
        assertFalse(second.isShowing());
    }
}
