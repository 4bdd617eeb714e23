package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以字符串保存在应用 SharedPreferences 里的值
 */
public class SPUtils {
    private static final String FILE_NAME = "webapp_data";

    public static void put(Context context, String key, Object value) {
        preferences(context).edit().putString(key, String.valueOf(value)).apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return preferences(context).getString(key, (String) defaultValue);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
