/*
 * Sets and deletes the push-service alias. Each set stores its random sequence number under
 * "Jpush_sequene" so that clearAlias can pass the same number to deleteAlias.
 */
package com.live.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import java.util.Random;

public class JPushAliasHelper {

    public static void clearAlias(Context context) {
        String stored = PreferenceUtil.getString(context, "Jpush_sequene");

        // With no stored sequence this uses 0; a non-numeric value throws NumberFormatException.
        int seq = "".equals(stored) ? 0 : Integer.valueOf(stored);
        JPushInterface.deleteAlias(context, seq);
    }

    public static void setAlias(Context context, String alias) {
        int rSeq = new Random().nextInt(Integer.MAX_VALUE);
        PreferenceUtil.putString(context, "Jpush_sequene", String.valueOf(rSeq));

        JPushInterface.setAlias(context, rSeq,alias);
    }
}
