package com.m4399.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

/**
 * Stand-in for the host framework's record of one loaded plug-in: its version, class loader and
 * context. The plug-in context answers getAssets() with the AssetManager set last, if any.
 */
public class PluginPackage {
    private final String mPackageName;
    private final String mVersionName;
    private final int mVersionCode;
    private final ClassLoader mClassLoader;
    private Context mPluginContext;
    private AssetManager mPluginAssetManager;

    public PluginPackage(String packageName, String versionName, int versionCode, ClassLoader classLoader) {
        mPackageName = packageName;
        mVersionName = versionName;
        mVersionCode = versionCode;
        mClassLoader = classLoader;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public ClassLoader getPluginClassLoader() {
        return mClassLoader;
    }

    public void setPluginAssetManager(AssetManager assetManager) {
        mPluginAssetManager = assetManager;
    }

    public Context getPluginContext() {
        return mPluginContext;
    }

    void attach(Context hostContext) {
        mPluginContext = new ContextWrapper(hostContext) {
            @Override
            public AssetManager getAssets() {
                return mPluginAssetManager != null ? mPluginAssetManager : super.getAssets();
            }
        };
    }
}
