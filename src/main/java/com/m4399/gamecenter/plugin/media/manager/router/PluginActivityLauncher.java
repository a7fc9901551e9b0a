/*
 * Gives one shared entry point that opens activities of the main plugin package through a single
 * PluginTransitionRouter. Each open method passes the main plugin package name, a class path
 * relative to it and the caller's Bundle (or null). It also passes true and a request code, which
 * is 0 unless the caller supplies one. openUserHomePage and openActivityDetail first clear the
 * fullscreen window flag by casting the context to BaseActivity, so they need an activity of that
 * type. Callers get the launcher from getInstance, since the constructor is private.
 */
package com.m4399.gamecenter.plugin.media.manager.router;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.m4399.gamecenter.plugin.media.controllers.BaseActivity;

public class PluginActivityLauncher {
    private static PluginActivityLauncher instance;
    /**
     * Class names given to the router are written relative to this package, e.g.
     * "controllers.user.LoginActivity".
     */
    public static final String PLUGIN_MAIN_PACKAGE_NAME = "com.m4399.gamecenter.plugin.main";

    /**
     * The class lock makes concurrent first calls create only one instance, and every later call
     * returns that same object.
     */
    public static PluginActivityLauncher getInstance() {
        synchronized (PluginActivityLauncher.class) {
            if (instance == null) {
                instance = new PluginActivityLauncher();
            }
        }
        return instance;
    }

    /**
     * Since the launcher is a singleton, every open method goes through this one router.
     */
    private PluginTransitionRouter transitionRouter = new PluginTransitionRouter();

    private PluginActivityLauncher() {
    }

    /**
     * 小助手
     */
    public void openSmallAssistant(Context aContext, Bundle aBundle) {
        transitionRouter.open(aContext, PLUGIN_MAIN_PACKAGE_NAME, "controllers.assistant.SmallAssistantActivity", aBundle, true, 0);
    }

    /**
     * 登录
     */
    public void openLogin(Context aContext, int requestCode) {
        // Login sends no extras, and the request code lets the caller match the result it gets
        // back.
        transitionRouter.open(aContext, PLUGIN_MAIN_PACKAGE_NAME, "controllers.user.LoginActivity", null, true, requestCode);
    }

    /**
     * 扫描登录
     */
    public void openQrAuthLogin(Context aContext, Bundle aBundle, int requestCode) {
        transitionRouter.open(aContext, PLUGIN_MAIN_PACKAGE_NAME, "controllers.qrcode.QrAuthLoginActivity", aBundle, true, requestCode);
    }

    /**
     * 打开礼包详情页
     */
    public void openGiftDetail(Context aContext, Bundle aBundle) {
        transitionRouter.open(aContext, PLUGIN_MAIN_PACKAGE_NAME, "controllers.gift.GiftDetailActivity", aBundle, true, 0);
    }

    /**
     * 打开用户首页
     */
    public void openUserHomePage(Context aContext, Bundle aBundle) {
        ((BaseActivity) aContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        transitionRouter.open(aContext, PLUGIN_MAIN_PACKAGE_NAME, "controllers.user.UserHomePageActivity", aBundle, true, 0);
    }

    public void openAlbumList(Context aContext, Bundle aBundle) {
        transitionRouter.open(aContext, PLUGIN_MAIN_PACKAGE_NAME, "controllers.photoalbum.AlbumListActivity", aBundle, true, 0);
    }

    /**
     * 身份证信息
     */
    public void openMyCard(Context aContext) {
        transitionRouter.open(aContext, PLUGIN_MAIN_PACKAGE_NAME, "controllers.user.MyCardActivity", null, true, 0);
    }

    /**
     * If aContext is not a BaseActivity the cast throws ClassCastException, and nothing is opened.
     */
    public void openActivityDetail(Context aContext, Bundle aBundle) {
        ((BaseActivity) aContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        transitionRouter.open(aContext, PLUGIN_MAIN_PACKAGE_NAME, "controllers.activities.ActivitiesDetailActivity", aBundle, true, 0);
    }

    /**
     * 打开游戏详情页
     */
    public void openGameDetail(Context aContext, Bundle aBundle) {
        transitionRouter.open(aContext, PLUGIN_MAIN_PACKAGE_NAME, "controllers.gamedetail.GameDetailActivity", aBundle, true, 0);
    }
}
