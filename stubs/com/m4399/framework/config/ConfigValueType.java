package com.m4399.framework.config;

/**
 * Stand-in for the host framework's config value types.
 */
public enum ConfigValueType {
    String
}
