package com.m4399.plugin;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the host framework's plug-in application (the real one ships with the host app).
 * onInitPlugin makes this application a working Context on the context that the host gives.
 */
public class PluginApplication extends Application {
    private PluginPackage mPluginPackage;

    public void onInitPlugin(Context context) {
        attachBaseContext(context);
    }

    public PluginPackage getPluginPackage() {
        return mPluginPackage;
    }

    void setPluginPackage(PluginPackage pluginPackage) {
        mPluginPackage = pluginPackage;
    }
}
