/*
 * Declares the plugin's configuration keys for the framework's ISysConfigKey lookup, each with a
 * stored key, a value type and a default. The single entry WEB_VID is a string stored under
 * "pref.web.vid" that defaults to an empty string.
 */
package com.m4399.gamecenter.plugin.media.config;

import com.m4399.framework.config.ConfigValueType;
import com.m4399.framework.config.ISysConfigKey;

public enum MediaConfigKey implements ISysConfigKey {


    WEB_VID("pref.web.vid", ConfigValueType.String, "");

    private String key;
    private ConfigValueType valueType;
    private Object defaultValue;

    private MediaConfigKey(String key, ConfigValueType valueType, Object defaultValue) {
        this.key = key;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    /**
     * Scans the entries in turn and returns null for an unknown or null key.
     */
    public static MediaConfigKey keyOf(String key) {
        for (MediaConfigKey item : values()) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public ConfigValueType getValueType() {
        return valueType;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getDefaultValue() {
        return this.defaultValue;
    }
}
