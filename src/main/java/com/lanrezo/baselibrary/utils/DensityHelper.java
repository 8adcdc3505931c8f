package com.lanrezo.baselibrary.utils;

import android.content.Context;
import android.util.TypedValue;

public class DensityHelper {

    /**
     * dp to whole pixels, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values: 1 dp at density 2.75 is 2.75, then
        // 3.25, giving 3. Negative values truncate toward zero.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * sp (scaled by the user's font size) to whole pixels, rounded.
     */
    public static int spToPx(Context context, float sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
