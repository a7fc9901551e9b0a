package com.m4399.framework.utils;

import android.util.Log;

/**
 * Stand-in for the host's analytics: it only logs the event.
 */
public class UMengEventUtils {
    private static final String TAG = "UMengEvent";

    public static void onEvent(String event) {
        Log.i(TAG, event);
    }

    public static void onEvent(String event, String value) {
        Log.i(TAG, event + ": " + value);
    }
}
