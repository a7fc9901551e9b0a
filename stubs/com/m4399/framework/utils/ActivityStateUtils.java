package com.m4399.framework.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the host framework's activity state check.
 */
public class ActivityStateUtils {
    /** True for an activity that is finishing or destroyed. */
    public static boolean isDestroy(Context context) {
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }
}
