/*
 * Static helpers over Android SharedPreferences: string reads, writes and clearing go to one fixed
 * private preference file, while getEditor, getPreferences and clearPreferences accept any file
 * name. Reads with a null context return an empty string without touching storage.
 */
package com.lanrezo.ppread.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PrefsUtil {

    /**
     * Name of the private preference file used by clear, putString, getString and
     * getStringOrEmpty.
     */
    private static String preferenceName = "PPMapPPRead";


    private static String fallbackValue = "";

    public static Editor getEditor(Context context, String preferenceName) {
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return prefs.edit();
    }

    public static void clear(Context context) {
        clearPreferences(context, preferenceName);
    }

    public static void putString(Context context, String key, String value) {
        Editor editor = getEditor(context, preferenceName);
        editor.putString(key, value);
        // commit writes to disk synchronously before returning; apply then queues the same
        // editor's changes in the background.
        editor.commit();
        editor.apply();
    }

    /**
     * A null context returns the empty fallbackValue, not defaultValue, so callers cannot tell
     * it apart from a stored empty string.
     */
    public static String getString(Context context, String key, String defaultValue) {
        if (context == null) {
            return fallbackValue;
        }
        return getPreferences(context, preferenceName).getString(key, defaultValue);
    }

    public static String getStringOrEmpty(Context context, String key) {
        // Same null-context rule as getString; a missing key also yields the empty string.
        if (context == null) {
            return fallbackValue;
        }
        return getPreferences(context, preferenceName).getString(key, "");
    }


    public static SharedPreferences getPreferences(Context context, String preferenceName) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public static void clearPreferences(Context context, String preferenceName) {
        Editor editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        editor.clear();
        // commit blocks until the cleared file is written, so reads that follow see no keys.
        editor.commit();
    }


}
