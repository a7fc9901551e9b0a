package com.m4399.plugin.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the host framework's page router: starts packageName + "." + className with the
 * bundle as its extras, then lets subclasses set the transition.
 */
public class PluginRouter {
    public void open(Context aContext, String aPackageName, String aClassName, Bundle aBundle, boolean isStartForResult, int requestCode) {
        open(aContext, aPackageName, aClassName, aBundle, isStartForResult, requestCode, null);
    }

    public void open(Context aContext, String aPackageName, String aClassName, Bundle aBundle, boolean isStartForResult, int requestCode, Object[] aLibraries, int... aLauncherModes) {
        Intent intent = new Intent();
        intent.setClassName(aPackageName, aPackageName + "." + aClassName);
        if (aBundle != null) {
            intent.putExtras(aBundle);
        }
        Activity activity = aContext instanceof Activity ? (Activity) aContext : null;
        if (isStartForResult && activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            aContext.startActivity(intent);
        }
        overridePendingTransition(activity, aBundle);
    }

    protected void overridePendingTransition(Activity activity, Bundle bundle) {
    }
}
