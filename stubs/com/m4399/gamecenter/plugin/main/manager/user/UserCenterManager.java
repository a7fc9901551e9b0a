package com.m4399.gamecenter.plugin.main.manager.user;

/**
 * Stand-in for the main plug-in's user center (sign-in is not rebuilt): getToken answers the
 * signed-in user's token as the host set it.
 */
public class UserCenterManager {
    private static String sToken = "";

    public static String getToken() {
        return sToken;
    }

    public static void setToken(String token) {
        sToken = token;
    }
}
