/*
 * At most one Intent's result is pending at a time: start records the listener, and
 * onActivityResult consumes it once.
 */
package com.telvolio.webapp.browser;

import android.app.Activity;
import android.content.Intent;

/**
 * 启动一个 Intent 等待结果，结果回来后交给给定的监听器
 */
public class ActivityResult {
    /**
     * Fixed code; any other startActivityForResult with code 1 on the same activity would also
     * land here.
     */
    private static final int REQUEST_CODE = 1;
    private final Activity mActivity;
    private ActivityResultListener mListener;

    public ActivityResult(Activity activity) {
        mActivity = activity;
    }

    public void start(Intent intent, ActivityResultListener listener) {
        // A second start before the first result replaces the earlier listener, which then never
        // runs.
        mListener = listener;
        mActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * 由 Activity 的 onActivityResult 调用
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || mListener == null) {
            return;
        }
        ActivityResultListener listener = mListener;
        // Cleared before the call, so the listener runs once and may itself call start without
        // losing the new listener.
        mListener = null;
        listener.run(resultCode, data);
    }

    public interface ActivityResultListener {
        void run(int resultCode, Intent intent);
    }
}
