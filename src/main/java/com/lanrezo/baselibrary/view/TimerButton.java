/*
 * A button that counts seconds down while disabled and restores its label when done. On attach it
 * reads a saved countdown record, keyed by the hosting context's class name. A handler then ticks
 * once a second, showing the seconds left until elapsed time reaches the duration, and then reset
 * deletes the record and re-enables the button. Detaching stops the ticks, and the next attach
 * resumes from the saved start time.
 */
package com.lanrezo.baselibrary.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 倒计时按钮（附加到窗口时恢复保存的倒计时状态）
 */
public class TimerButton extends Button {
    /**
     * Created with the view, so its messages run on the constructing thread's looper.
     */
    private Handler handler = new CountdownHandler();
    /**
     * SystemClock.elapsedRealtime() in ms when the countdown began; 0 means no countdown.
     */
    private long startTime;
    private String originalText;
    private String unitText; // 倒计时数字前的文字
    private int duration; // 秒为单位
    /**
     * Message 0 is the tick. It rounds the elapsed seconds, then either resets or shows the time
     * remaining and queues the next tick one second later.
     */
    @SuppressLint("HandlerLeak")
    private final class CountdownHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Example: start 10000 ms and now 13600 give 3.6 + 0.5, truncated to 4
                    // seconds; with a duration of 60 the label shows 56.
                    long since = (long) (Math.abs(SystemClock.elapsedRealtime()
                            - startTime) / 1000f + 0.5f);
                    if (startTime == 0 || since >= duration) {
                        TimerButton.this.reset();
                    } else {
                        setEnabled(false);
                        String text;
                        // With no unit the label reads "56s"; otherwise it is the unit, then 56,
                        // then 秒.
                        if (unitText == null || "".equals(unitText)) {
                            text = (duration - since) + "s";
                        } else {
                            text = unitText + (duration - since) + "秒";
                        }
                        setText(text);
                        this.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
            }
        }
    }
    public TimerButton(Context context) {
        this(context, null);
    }

    public TimerButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Reads a "start;duration;unit" record stored under the context class name, and uses it only
     * when it has exactly three parts. split drops trailing empty strings, so an empty unit yields
     * two parts and the record is ignored. When nothing is read, the fields keep their earlier
     * values.
     */
    private void restoreCountdown() {
        SharedPreferences pref = getContext().getSharedPreferences("TimerButton", Context.MODE_APPEND);
        String str = pref.getString(getContext().getClass().getName(), "");
        if (str != null) {
            String[] strs = str.split(";");
            if (strs.length == 3) {
                try {
                    startTime = Long.valueOf(strs[0]);
                    duration = Integer.valueOf(strs[1]);
                    unitText = strs[2];
                } catch (NumberFormatException e) {
                    // ignore this error
                }
            }
        }
    }

    private void clearCountdown() {
        SharedPreferences pref = getContext().getSharedPreferences("TimerButton", Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(getContext().getClass().getName());
        // commit writes synchronously, so the record is gone before the label is restored.
        editor.commit();
    }

    public void reset() {
        handler.removeMessages(0);
        clearCountdown();
        setEnabled(true);
        setText(originalText);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Saved on the first attach so reset() can put back the label shown before the countdown;
        // a later attach may find the countdown label.
        if (originalText == null) originalText = getText().toString();
        restoreCountdown();
        // The first tick runs at once and resets right away when no countdown was restored.
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks are dropped so setText and setEnabled stop while the view is off the
        // window.
        handler.removeMessages(0);
        super.onDetachedFromWindow();
    }

}
