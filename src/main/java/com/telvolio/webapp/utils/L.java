/*
 * All messages go to debug level under one tag.
 */
package com.telvolio.webapp.utils;

import android.util.Log;

/**
 * 调试日志
 */
public class L {
    private static final String TAG = "webapp";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
