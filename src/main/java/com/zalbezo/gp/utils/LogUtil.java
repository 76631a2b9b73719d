/*
 * Sends debug and info messages to Logcat under one tag for the SDK.
 */
package com.zalbezo.gp.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "ZalbezoSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
