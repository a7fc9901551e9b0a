package com.m4399.framework.config;

/**
 * Stand-in for the host framework's config key: the stored name, its type and its default.
 */
public interface ISysConfigKey {
    ConfigValueType getValueType();

    String getKey();

    Object getDefaultValue();
}
