package com.bribetix.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class PviewLog {
    /**
     * The tests read logs under this tag, so renaming it breaks them.
     */
    public static final String TAG = "PviewLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
