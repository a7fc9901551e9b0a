/*
 * Runs a runtime permission request for one configured set of permissions at a time and reports
 * the outcome through the config's callback. A caller sets a PermissionConfig, calls
 * checkPermissions, and forwards the activity's onRequestPermissionsResult here; request code 100
 * ties that result to this manager. On the first denial a dialog offers to ask again or to show
 * how to grant, and later denials show the config's operation tip as a toast when it has one. The
 * shared singleton keeps the config, the firstRequest flag and the request time between these
 * calls, and a separate static method checks the floating-window app op.
 */
package com.m4399.gamecenter.plugin.media.manager;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.m4399.framework.utils.UMengEventUtils;
import com.m4399.gamecenter.plugin.media.R;
import com.m4399.gamecenter.plugin.media.utils.ToastUtils;
import com.m4399.gamecenter.plugin.media.widget.ButtonDialog;

import java.lang.reflect.Method;

public class PermissionManager {
    private static PermissionManager instance;
    private PermissionConfig permissionConfig;
    /**
     * True until the first denied result is handled for the current config; setPermissionConfig
     * sets it back to true.
     */
    private boolean firstRequest = true;
    /**
     * Wall-clock milliseconds of the last requestPermissions call, used to measure how fast the
     * result came back.
     */
    private long requestTime;

    /**
     * onSuccess runs when every permission is granted, and showGrantMethod runs when the user
     * picks the help button after a denial.
     */
    public interface PermissionsCallback {
        void onSuccess();

        void showGrantMethod();
    }

    /**
     * Describes one permission request: the permissions, the texts for the denial dialog and
     * toast, the name sent with analytics events, and the callback.
     */
    public interface PermissionConfig {
        String getDialogContent();

        String getOperationText();

        String getOperationTip();

        String getPermissionName();

        String[] getPermissions();

        PermissionsCallback getPermissionsListener();
    }

    /**
     * Resetting firstRequest means a new config gets the dialog, not the toast, on its first
     * denial.
     */
    public void setPermissionConfig(PermissionConfig permissionConfig) {
        this.permissionConfig = permissionConfig;
        this.firstRequest = true;
    }

    /**
     * Builds a comma-joined list with a trailing comma, for example "A,B,", and an empty result
     * means none are denied. It is always empty below API 23 or when no config is set, because
     * runtime permissions are not checked there.
     */
    private String getDeniedPermissions(Activity activity) {
        String deniedPermissions = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissionConfig == null) {
            return deniedPermissions;
        }
        String[] permissionArrays = permissionConfig.getPermissions();
        for (String permission : permissionArrays) {
            if (isPermissionDenied(activity, permission)) {
                deniedPermissions += permission + ",";
            }
        }
        return deniedPermissions;
    }

    /**
     * Also true below API 23 or with no config, since getDeniedPermissions returns an empty string
     * in both cases.
     */
    public boolean isHasAllPermissions(Activity activity) {
        return TextUtils.isEmpty(getDeniedPermissions(activity));
    }

    /**
     * Does nothing without a config. Below API 23 it reports success at once. Otherwise it reports
     * success if everything is already granted, or else requests the whole set again, not just the
     * denied entries.
     */
    public void checkPermissions(Activity activity) {
        if (permissionConfig == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (permissionConfig.getPermissionsListener() != null) {
                permissionConfig.getPermissionsListener().onSuccess();
            }
        } else {
            String[] permissionArrays = permissionConfig.getPermissions();
            boolean isHasAllPermission = true;
            for (String permission : permissionArrays) {
                if (isPermissionDenied(activity, permission)) {
                    isHasAllPermission = false;
                }
            }
            if (isHasAllPermission) {
                if (permissionConfig.getPermissionsListener() != null) {
                    permissionConfig.getPermissionsListener().onSuccess();
                }
            } else {
                // The answer comes back through onRequestPermissionsResult, which the activity
                // must forward to this manager.
                requestPermissions(activity, permissionArrays);
            }
        }
    }

    /**
     * Only request code 100 is handled. Grant state is re-read from the system through
     * getDeniedPermissions, so the permissions and grantResults arguments are not used.
     */
    public void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (permissionConfig == null) {
            return;
        }
        //requestCode 100 表示本管理器发起的权限申请
        if (requestCode == 100) {
            long currentTime = System.currentTimeMillis();
            // On the first denial, a result that arrives in under 1000 ms makes the dialog offer
            // the grant method instead of another request. For example, 400 ms gives requestAgain
            // false and 2500 ms gives true.
            long requestResultSpaceTime = currentTime - requestTime;
            String deniedPermissions = getDeniedPermissions(activity);
            if (TextUtils.isEmpty(deniedPermissions)) {
                if (permissionConfig.getPermissionsListener() != null) {
                    permissionConfig.getPermissionsListener().onSuccess();
                }
            } else {
                // After the first denial, a non-empty operation tip is shown as a toast. With no
                // tip the dialog appears again, now always with the grant-method button because
                // firstRequest is false.
                if (!firstRequest && permissionConfig != null && !TextUtils.isEmpty(permissionConfig.getOperationTip())) {
                    ToastUtils.showToast(activity, permissionConfig.getOperationTip());
                } else {
                    // split drops the trailing empty entry, so "A,B," becomes ["A","B"], the
                    // denied subset that a retry will request.
                    showDeniedDialog(activity, deniedPermissions.split(","), firstRequest && requestResultSpaceTime >= 1000);
                }
                // Any denial, whether handled by toast or by dialog, ends the first-request phase
                // until the next setPermissionConfig.
                firstRequest = false;
            }
        }
    }

    /**
     * The left button logs an event and finishes the activity when the config has no operation
     * tip. The right button either requests the given permissions again or calls showGrantMethod,
     * depending on requestAgain, and its label follows the same choice.
     */
    private void showDeniedDialog(final Activity activity, final String[] permissions, final boolean requestAgain) {
        if (permissionConfig != null) {
            ButtonDialog buttonDialog = new ButtonDialog(activity);
            buttonDialog.setDialogTwoButtonTheme(R.color.transparent_alpha_dd, R.color.lv_54ba3d);
            buttonDialog.setOnDialogTwoHorizontalBtnsClickListener(new ButtonDialog.TwoButtonListener() {

                @Override
                public void onLeftBtnClick() {
                    UMengEventUtils.onEvent("privilege_failed_close");
                    // permissionConfig is read at click time, not when the dialog is built, so a
                    // config set in the meantime is the one consulted.
                    if (permissionConfig == null || TextUtils.isEmpty(permissionConfig.getOperationTip())) {
                       activity.finish();
                    }
                }

                @Override
                public void onRightBtnClick() {
                    String permissionName = permissionConfig.getPermissionName();
                    if (requestAgain) {
                        UMengEventUtils.onEvent("privilege_failed_request_again", permissionName);
                        requestPermissions(activity, permissions);
                    } else {
                        UMengEventUtils.onEvent("privilege_failed_help", permissionName);
                        if (permissionConfig.getPermissionsListener() != null) {
                            permissionConfig.getPermissionsListener().showGrantMethod();
                        }
                    }
                }
            });
            String rightButtonName = activity.getResources().getString(R.string.permission_grant_again);
            if (!requestAgain) {
                rightButtonName = activity.getResources().getString(R.string.permission_show_method);
            }
            // The title comes from a fixed string resource, and the left button's text comes from
            // getOperationText.
            buttonDialog.showDialog(activity.getResources().getString(R.string.permission_grant_fail), permissionConfig.getDialogContent(), permissionConfig.getOperationText(), rightButtonName);
        }
    }

    /**
     * requestTime is stored before the request so onRequestPermissionsResult can measure the
     * delay. Below API 23 this method does nothing.
     */
    private void requestPermissions(@NonNull final Activity activity, @NonNull final String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestTime = System.currentTimeMillis();
            activity.requestPermissions(permissions, 100);
        }
    }

    /**
     * Any state other than PERMISSION_GRANTED counts as denied.
     */
    private boolean isPermissionDenied(Activity activity, String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检测悬浮窗权限
     *
     * @param context
     */
    public static boolean checkFloatViewPermission(Context context) {
        // The default is true, so the method reports permitted when the AppOps service is missing
        // or when any reflective step throws.
        boolean result = true;
        try {
            Object appOpsService = context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsService == null) {
                return result;
            }
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;
            // checkOp(int, int, String) is looked up on the service's runtime class. If it is not
            // found, getMethod throws and the catch keeps the default result.
            Method method = appOpsService.getClass().getMethod("checkOp", parameterTypes);
            if (method == null) {
                return result;
            }
            Object[] args = new Object[3];
            args[0] = 24;
            args[1] = Binder.getCallingUid();
            args[2] = context.getPackageName();
            int mode = (Integer) method.invoke(appOpsService, args);
            // Only MODE_ALLOWED counts as permitted; any other mode returns false.
            result = mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignore) {

        }
        return result;
    }

    /**
     * Lazily creates the one shared instance, whose config and flags every caller shares.
     */
    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }
}
