/*
 * Reads the user token from the main plugin's UserCenterManager by reflection, with no
 * compile-time dependency on that plugin. The class is resolved once, when this class initializes.
 * If the main plugin was not loaded at that moment, getToken returns an empty string for the life
 * of the process.
 */
package com.m4399.gamecenter.plugin.media.manager;

import com.m4399.framework.utils.RefInvoker;
import com.m4399.plugin.PluginManager;
import com.m4399.plugin.PluginPackage;

public class MainPluginBridge {
    private static Class userCenterClass = loadMainPluginClass(".manager.user.UserCenterManager");
    private static Class loadMainPluginClass(String path) {
        String className = "com.m4399.gamecenter.plugin.main" + path;
        PluginPackage plugin = PluginManager.getInstance().getPluginPackage("com.m4399.gamecenter.plugin.main");
        if (plugin != null) {
            try {
                return plugin.getPluginClassLoader().loadClass(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getToken() {
        // Calls the static no-argument getToken through RefInvoker, and the cast assumes it
        // returns a String.
        return userCenterClass != null ? (String) RefInvoker.invokeStaticMethod(userCenterClass, "getToken", null, null) : "";
    }
}
