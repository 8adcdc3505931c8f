/*
 * Reads and writes string values in the private "PPMapLive" shared preferences file, and removes
 * the phone and configure entries when user data is cleared. getEditor and getPreferences accept
 * any file name, while putString and getString always use PPMapLive.
 */
package com.live.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static String prefsName = "PPMapLive";
    private static String emptyValue = "";

    public static SharedPreferences.Editor getEditor(Context context, String name) {
        SharedPreferences sharedPrefs = getPreferences(context, name);
        return sharedPrefs.edit();
    }

    public static void clearUserData(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.remove("phone");
        editor.remove("configure");
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context, prefsName);
        editor.putString(key, value);
        // commit writes synchronously; apply then queues the same editor's state to be written
        // asynchronously.
        editor.commit();
        editor.apply();
    }


    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A null context returns the empty string, the same result as a missing key.
        if (context == null) return emptyValue;
        return getPreferences(context, prefsName).getString(key, "");
    }
    
}
