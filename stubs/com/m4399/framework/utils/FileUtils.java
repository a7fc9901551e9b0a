package com.m4399.framework.utils;

import com.m4399.framework.BaseApplication;

import java.io.File;

/**
 * Stand-in for the host framework's file helper.
 */
public class FileUtils {
    /** The directory name under parent in the app's files directory, made when missing. */
    public static File getDir(String parent, String name) {
        File dir = new File(new File(BaseApplication.getApplication().getFilesDir(), parent), name);
        dir.mkdirs();
        return dir;
    }
}
