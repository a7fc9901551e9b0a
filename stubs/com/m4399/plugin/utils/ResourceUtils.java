package com.m4399.plugin.utils;

import android.content.Context;

/**
 * Stand-in for the host framework's resource lookup by name.
 */
public class ResourceUtils {
    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
