package com.m4399.framework.utils;

import java.lang.reflect.Method;

/**
 * Stand-in for the host framework's reflection helper.
 */
public class RefInvoker {
    /** Calls the static method by reflection; null types mean no parameters. Failures give null. */
    public static Object invokeStaticMethod(Class clazz, String methodName, Class[] types, Object[] args) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, types == null ? new Class[0] : types);
            method.setAccessible(true);
            return method.invoke(null, args == null ? new Object[0] : args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
