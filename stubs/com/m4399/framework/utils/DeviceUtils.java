package com.m4399.framework.utils;

import android.content.Context;

/**
 * Stand-in for the host framework's device helper.
 */
public class DeviceUtils {
    public static int getDeviceWidthPixelsAbs(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
