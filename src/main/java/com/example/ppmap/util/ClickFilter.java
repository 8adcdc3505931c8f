/*
 * Tells whether a click comes within a second of the last accepted click on the same id. The
 * no-argument form uses id 0, so all such callers share one slot.
 */
package com.example.ppmap.util;

/**
 * 防止快速重复点击
 */
public class ClickFilter {

    private static final long MIN_CLICK_INTERVAL = 1000;
    private static final int NO_ID = 0;

    private static long lastClickTime;
    private static int lastClickId = NO_ID;

    /**
     * 距上次点击不足1秒时返回 true
     */
    public static boolean isFastClick() {
        return isFastClick(NO_ID);
    }

    /**
     * 同一控件距上次点击不足1秒时返回 true；点了别的控件不算
     */
    public static synchronized boolean isFastClick(int id) {
        long now = System.currentTimeMillis();
        // A rejected click does not move lastClickTime: with one accepted at 0 ms, clicks at 600
        // and 1200 ms give true and then false.
        if (id == lastClickId && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        lastClickId = id;
        return false;
    }
}
