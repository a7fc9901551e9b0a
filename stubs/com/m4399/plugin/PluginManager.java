package com.m4399.plugin;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host framework's plug-in loader. The host registers each plug-in with
 * loadPlugin; a plug-in without an application class (the main plug-in here) is only registered.
 */
public class PluginManager {
    private static final PluginManager sInstance = new PluginManager();
    private final Map<String, PluginPackage> mPackages = new HashMap<>();

    public static PluginManager getInstance() {
        return sInstance;
    }

    public PluginPackage getPluginPackage(String packageName) {
        return mPackages.get(packageName);
    }

    /**
     * Registers the package, then creates its application, calls onInitPlugin(hostContext) and
     * onCreate(), and returns it; returns null when applicationClassName is null.
     */
    public PluginApplication loadPlugin(Context hostContext, PluginPackage pluginPackage, String applicationClassName) throws ReflectiveOperationException {
        pluginPackage.attach(hostContext);
        mPackages.put(pluginPackage.getPackageName(), pluginPackage);
        if (applicationClassName == null) {
            return null;
        }
        PluginApplication application = (PluginApplication) pluginPackage.getPluginClassLoader()
                .loadClass(applicationClassName).getDeclaredConstructor().newInstance();
        application.setPluginPackage(pluginPackage);
        application.onInitPlugin(hostContext);
        application.onCreate();
        return application;
    }

    /** Forgets a plug-in, as when the host unloads it. */
    public void unloadPlugin(String packageName) {
        mPackages.remove(packageName);
    }
}
