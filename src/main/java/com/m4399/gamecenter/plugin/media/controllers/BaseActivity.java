package com.m4399.gamecenter.plugin.media.controllers;

import android.app.Activity;

import com.m4399.gamecenter.plugin.media.manager.PermissionManager;

/**
 * 插件页面基类，把权限申请结果交给 PermissionManager
 */
public class BaseActivity extends Activity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
