/*
 * Values live in one private preferences file.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在应用 SharedPreferences 里的字符串
 */
public class SPUtils {
    private static final String FILE_NAME = "webapp_data";

    public static void put(Context context, String key, String value) {
        // apply writes to disk in the background; a get in the same process sees the value at
        // once.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String get(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
