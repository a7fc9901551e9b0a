package com.m4399.framework;

import android.app.Application;

/**
 * Stand-in for the host app's application class. Its startup config holds the host's settings:
 * the release mode, and the API address that signed requests go to.
 */
public class BaseApplication extends Application {
    private static BaseApplication sApplication;
    private final StartupConfig mStartupConfig = new StartupConfig();

    public static BaseApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    public StartupConfig getStartupConfig() {
        return mStartupConfig;
    }

    public static class StartupConfig {
        private int mReleaseMode;
        private String mApiHost = "http://127.0.0.1:8080/";

        public int getReleaseMode() {
            return mReleaseMode;
        }

        public void setReleaseMode(int releaseMode) {
            mReleaseMode = releaseMode;
        }

        public String getApiHost() {
            return mApiHost;
        }

        public void setApiHost(String apiHost) {
            mApiHost = apiHost;
        }
    }
}
