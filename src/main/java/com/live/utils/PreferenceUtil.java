package com.live.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method except getEditor and getPreferences uses the "PPMapLive" file.
 */
public class PreferenceUtil {
    private static String prefsName = "PPMapLive";
    private static String emptyValue = "";

    public static SharedPreferences.Editor getEditor(Context paramContext, String paramString) {
        SharedPreferences sharedPrefs = getPreferences(paramContext, paramString);
        return sharedPrefs.edit();
    }

    public static void clearUserData(Context paramContext) {
        // Removes only "phone" and "configure"; all other keys remain.
        SharedPreferences.Editor editor = paramContext.getSharedPreferences(prefsName, 0).edit();
        editor.remove("phone");
        editor.remove("configure");
        editor.apply();
    }

    public static void putString(Context paramContext, String paramString1, String paramString2) {
        SharedPreferences.Editor localEditor = getEditor(paramContext, prefsName);
        localEditor.putString(paramString1, paramString2);
        localEditor.commit();
        localEditor.apply();
    }


    public static SharedPreferences getPreferences(Context paramContext, String paramString) {
        return paramContext.getSharedPreferences(paramString, 0);
    }

    public static String getString2(Context context, String paramString) {
        // A null context returns "", the same as a missing key, so callers cannot tell the two
        // apart.
        if (context == null) return emptyValue;
        return getPreferences(context, prefsName).getString(paramString, "");
    }
    
}
