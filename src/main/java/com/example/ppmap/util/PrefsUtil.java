package com.example.ppmap.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ppmap's own settings and login (phone, token, sessionId, alias); ppread keeps its login in its own file.
 */
public class PrefsUtil {

    private static final String PREFS_NAME = "PPMap";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static String getStringOrEmpty(Context context, String key) {
        // An absent key reads as "", which is how the launcher tells that there is no login.
        return preferences(context).getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        // commit writes before it returns, so the launcher opened right after login reads the new
        // token.
        preferences(context).edit().putString(key, value).commit();
    }
}
