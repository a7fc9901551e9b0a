/*
 * Shows short messages in one of two ways. When the app-ops check allows it, a CustomToast is
 * built on the caller's context; otherwise a single shared system Toast is posted to the main
 * thread. checkFloatViewPermission reaches AppOpsManager.checkOp through reflection and falls back
 * to true whenever the query cannot be made. Every public method does nothing for a null or
 * destroyed context.
 */
package com.m4399.gamecenter.plugin.media.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.m4399.framework.BaseApplication;
import com.m4399.framework.utils.ActivityStateUtils;
import com.m4399.gamecenter.plugin.media.widget.CustomToast;

import java.lang.reflect.Method;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Toast提示
 * 
 */
public class ToastUtils {
    /**
     * One shared Toast, built from the application context on the main thread at its first use.
     * Successive fallback messages reuse it instead of stacking.
     */
    private static Toast toast;

    /**
     * 忽略悬浮窗权限，直接显示Toast
     */
    public static void showToastIgnorePermission(Context context, String msg) {
        // Skips the permission check entirely; nothing is shown for a null or destroyed context or
        // an empty message.
        if (context != null && !ActivityStateUtils.isDestroy(context)) {
            if (!TextUtils.isEmpty(msg)) {
                CustomToast.makeText(context, msg).show();
            }
        }
    }
    
	private static void showToastOnMainThread(final String msg) {
        try {
            // The emitted string is ignored: showMessage reads the captured msg. observeOn moves
            // both creating and showing the Toast onto the main thread, whichever thread the
            // caller is on.
            Observable.just("runInMainUI").observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String o) {
                            showMessage(o);
                        }

                        private void showMessage(String msgWrapper) {
                            if (toast == null) {
                                toast = Toast.makeText(BaseApplication.getApplication(), "", Toast.LENGTH_SHORT);
                            }
                            // An empty msg shows nothing, though the shared Toast is still
                            // created. msg is read as HTML, so markup in it is rendered rather
                            // than shown literally.
                            if (toast != null && !TextUtils.isEmpty(msg)) {
                                toast.setText(Html.fromHtml(msg));
                                toast.show();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // handleError is empty, so errors in the chain are dropped.
                            handleError(throwable);
                        }

                        private void handleError(Throwable throwable) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示Toast
     *
     * @param context 上下文
     * @param msg     Toast展示的内容
     */
    public static void showToast(Context context, String msg) {
        // The permission is checked against the application context, not the caller's. Only the
        // CustomToast branch checks for an empty message here; the fallback checks it on the main
        // thread.
        if (context != null && !ActivityStateUtils.isDestroy(context)) {
            if (checkFloatViewPermission(BaseApplication.getApplication())) {
                if (!TextUtils.isEmpty(msg)) {
                    CustomToast.makeText(context, msg).show();
                }
            } else {
                showToastOnMainThread(msg);
            }
        }
    }

    /**
     * 显示Toast
     */
    public static void showToast(Context context, int msgId) {
        if (context != null && !ActivityStateUtils.isDestroy(context)) {
            if (checkFloatViewPermission(BaseApplication.getApplication())){
                // Unlike the String variant, there is no empty check. In the fallback, the
                // resource string is resolved on the caller's thread before it is posted.
                CustomToast.makeText(context, msgId).show();
            } else {
                String msg = context.getString(msgId);
                showToastOnMainThread(msg);
            }
        }
    }

    /**
     * 判断悬浮窗权限
     */
    public static boolean checkFloatViewPermission(
            Context context) {
        boolean canDraw = false;
        try {
            // 无法查询时默认视为有权限
            canDraw = true;
            // "appops" is the name behind Context.APP_OPS_SERVICE.
            Object systemService = context.getSystemService("appops");
            if (systemService == null) {
                return true;
            }
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;
            Method method = systemService.getClass().getMethod("checkOp", parameterTypes);
            // getMethod throws NoSuchMethodException rather than returning null. That exception
            // lands in the catch and leaves canDraw true.
            if (method == null) {
                return true;
            }
            Object[] args = new Object[3];
            args[0] = 24;
            // Outside an incoming binder call, getCallingUid returns this process's own uid.
            args[1] = Binder.getCallingUid();
            args[2] = context.getPackageName();
            int currentMode = (Integer) method.invoke(systemService, args);
            // Only MODE_ALLOWED counts as allowed. Any other mode returns false.
            canDraw = (currentMode == AppOpsManager.MODE_ALLOWED);
        } catch (Exception ex) {

        }
        // Any exception during lookup or invocation keeps the earlier true, so only a successful
        // call returning a mode other than MODE_ALLOWED yields false.
        return canDraw;
    }
}
