/*
 * Returns the screen width in pixels, read from the display metrics of the given context's
 * resources; the context must be non-null.
 */
package com.live.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    /**
     * 获取屏幕的宽度px
     *
     * @return 以px为单位的宽度
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dis = context.getResources().getDisplayMetrics();
        return (int) (dis.widthPixels+0.5);
    }
}
