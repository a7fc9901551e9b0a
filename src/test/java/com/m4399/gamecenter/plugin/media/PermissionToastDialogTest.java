/*
 * Drives PermissionManager, ToastUtils, ButtonDialog and LoadingDialog through a Robolectric
 * BaseActivity and checks what the user would see. Each test loads the plug-in and builds a fresh
 * activity with RECORD_AUDIO already granted, so only CAMERA's grant state varies from test to
 * test. Permission results are fed back by calling onRequestPermissionsResult directly, and the
 * dialog or toast that results is found through Robolectric's shadows. Every test installs its own
 * config before calling checkPermissions, and that config's callback appends to calls, so the
 * order of success and grant-method events can be asserted.
 */
package com.m4399.gamecenter.plugin.media;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.app.IAppOpsService;
import com.m4399.framework.BaseApplication;
import com.m4399.gamecenter.plugin.media.controllers.BaseActivity;
import com.m4399.gamecenter.plugin.media.manager.PermissionManager;
import com.m4399.gamecenter.plugin.media.utils.ToastUtils;
import com.m4399.gamecenter.plugin.media.widget.ButtonDialog;
import com.m4399.gamecenter.plugin.media.widget.CustomToast;
import com.m4399.gamecenter.plugin.media.widget.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The permission flow, toasts and dialogs, run from a BaseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionToastDialogTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Holds, in order, each PermissionsCallback event from configs made by config(). JUnit builds
     * a new test instance for every test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Each test calls setPermissionConfig before checkPermissions, so no config from an earlier
     * call is used.
     */
    private final PermissionManager manager = PermissionManager.getInstance();
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        // Loads the plug-in through the same path PluginHostExample uses, so
        // BaseApplication.getApplication is the host these tests grant permissions on.
        PluginHostExample.loadPlugin();
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Granted for every test, which leaves CAMERA as the only permission whose state each test
        // sets.
        shadowOf(BaseApplication.getApplication()).grantPermissions(AUDIO);
    }

    /**
     * Builds a config whose dialog texts are fixed and whose tip and permission list come from the
     * arguments. Each call to getPermissionsListener makes a new callback, but all of them write
     * to the same calls list.
     */
    private PermissionManager.PermissionConfig config(final String tip, final String... permissions) {
        return new PermissionManager.PermissionConfig() {
            public String getDialogContent() {
                return "需要相机权限";
            }

            public String getOperationText() {
                return "取消";
            }

            public String getOperationTip() {
                return tip;
            }

            public String getPermissionName() {
                return "camera";
            }

            public String[] getPermissions() {
                return permissions;
            }

            public PermissionManager.PermissionsCallback getPermissionsListener() {
                return new PermissionManager.PermissionsCallback() {
                    public void onSuccess() {
                        calls.add("success");
                    }

                    public void showGrantMethod() {
                        calls.add("method");
                    }
                };
            }
        };
    }

    /**
     * Feeds back a result for CAMERA alone under request code 100, the code checkPermissions is
     * shown to use. Only the first permission is reported, even when two were requested.
     */
    private void answer(int result) {
        activity.onRequestPermissionsResult(100, new String[]{CAMERA}, new int[]{result});
    }

    /**
     * Gives the text of a TextView in the dialog, or null when the view is not VISIBLE, so tests
     * can tell a hidden field from a blank one. An id that is not in the dialog throws a
     * NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Robolectric's app-ops service allows every op: this one ignores the float-view op.
     */
    private void denyFloatView() {
        // A dynamic proxy answers every IAppOpsService call: a call whose first argument is op 24
        // gets MODE_IGNORED, and every other call gets MODE_ALLOWED.
        Object service = Proxy.newProxyInstance(IAppOpsService.class.getClassLoader(), new Class[]{IAppOpsService.class},
                (proxy, method, args) -> (Integer) args[0] == 24 ? AppOpsManager.MODE_IGNORED : AppOpsManager.MODE_ALLOWED);
        // Set on both the application's and the activity's AppOpsManager, so the check gives the
        // same answer whichever context the code under test uses.
        ReflectionHelpers.setField(BaseApplication.getApplication().getSystemService(AppOpsManager.class), "mService", service);
        ReflectionHelpers.setField(activity.getSystemService(AppOpsManager.class), "mService", service);
    }

    /**
     * With CAMERA granted, checkPermissions calls onSuccess at once and makes no request. With
     * CAMERA denied, it requests the whole configured array under code 100, including the already
     * granted AUDIO, and a granted answer then leads to a second onSuccess.
     */
    @Test
    public void checkPermissionsRequestsTheWholeArrayUntilGranted() {
        shadowOf(BaseApplication.getApplication()).grantPermissions(CAMERA);
        manager.setPermissionConfig(config(null, CAMERA));
        manager.checkPermissions(activity);
        assertEquals(List.of("success"), calls);

        shadowOf(BaseApplication.getApplication()).denyPermissions(CAMERA);
        manager.setPermissionConfig(config(null, CAMERA, AUDIO));
        manager.checkPermissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA, AUDIO}, request.requestedPermissions);
        assertEquals(100, request.requestCode);

        // CAMERA is granted before the answer is fed in, matching the state a device is in once
        // the user accepts.
        shadowOf(BaseApplication.getApplication()).grantPermissions(CAMERA);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("success", "success"), calls);
    }

    /**
     * A denied answer shows a dialog with the grant-fail title, the config's content and operation
     * text, and a grant-again right button, sized to 90% of the display width. For a 480-pixel
     * display, (int)(480 * 0.9F) gives 432. The right button dismisses the dialog and asks again.
     */
    @Test
    public void deniedResultShowsTheDialog() throws InterruptedException {
        shadowOf(BaseApplication.getApplication()).denyPermissions(CAMERA);
        manager.setPermissionConfig(config(null, CAMERA, AUDIO));
        manager.checkPermissions(activity);
        // Keeps a second between the request and the denial. A quick first denial is handled like
        // a repeated one, so without this pause the right button would offer the grant method
        // instead.
        Thread.sleep(1000);
        answer(PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("权限获取失败", text(dialog, R.id.tv_dialog_title));
        assertEquals("需要相机权限", text(dialog, R.id.tv_dialog_msg));
        assertEquals("取消", text(dialog, R.id.btn_dialog_horizontal_left));
        assertEquals("重新授权", text(dialog, R.id.btn_dialog_horizontal_right));
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9F), dialog.getWindow().getAttributes().width);
        dialog.findViewById(R.id.btn_dialog_horizontal_right).performClick();
        assertFalse(dialog.isShowing());
        // The new request holds only CAMERA, the permission the denied result listed, not the
        // configured CAMERA and AUDIO pair.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A second denial, or a quick first one, offers the way to grant instead.
        answer(PackageManager.PERMISSION_DENIED);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("查看开启方法", text(dialog, R.id.btn_dialog_horizontal_right));
        dialog.findViewById(R.id.btn_dialog_horizontal_right).performClick();
        // The grant-method button calls showGrantMethod and never onSuccess.
        assertEquals(List.of("method"), calls);
        answer(PackageManager.PERMISSION_DENIED);
        // With no tip configured, the left button finishes the activity. Compare
        // laterDenialWithATipShowsTheTip, where the same button leaves the activity open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_horizontal_left).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * With a tip configured and the float-view op denied, the first denial's left button leaves
     * the activity running. A later denial shows the tip as a system Toast rather than a new
     * dialog, so the latest dialog is still the same object.
     */
    @Test
    public void laterDenialWithATipShowsTheTip() {
        denyFloatView();
        shadowOf(BaseApplication.getApplication()).denyPermissions(CAMERA);
        manager.setPermissionConfig(config("请在设置中开启相机权限", CAMERA));
        manager.checkPermissions(activity);
        answer(PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_horizontal_left).performClick();
        assertFalse(activity.isFinishing());
        answer(PackageManager.PERMISSION_DENIED);
        // Toasts can be posted to the main thread; idling the main looper runs them before
        // ShadowToast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("请在设置中开启相机权限", ShadowToast.getTextOfLatestToast());
        // PermissionManager's float-view check also sees the denied op through the activity's
        // AppOpsManager.
        assertFalse(PermissionManager.checkFloatViewPermission(activity));
    }

    /**
     * With the float-view op allowed, ToastUtils shows a string and a string resource in
     * CustomToast windows, one after the other. With the op denied, a null context or empty text
     * shows nothing, and HTML markup reaches the shared system Toast as plain text.
     * showToastIgnorePermission still uses a CustomToast window.
     */
    @Test
    public void toastsQueueInTheirWindowOrFallBackToTheSharedToast() throws Exception {
        assertTrue(ToastUtils.checkFloatViewPermission(activity));
        ToastUtils.showToast(activity, "第一条");
        ToastUtils.showToast(activity, R.string.permission_grant_fail);
        awaitCustomToast("第一条");
        awaitCustomToast("权限获取失败");

        denyFloatView();
        ToastUtils.showToast(null, "无");
        ToastUtils.showToast(activity, "");
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 0 shows that neither the null context nor the empty text reached the system
        // Toast.
        assertEquals(0, ShadowToast.shownToastCount());
        ToastUtils.showToast(activity, "<b>备用</b>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("备用", ShadowToast.getTextOfLatestToast());
        ToastUtils.showToastIgnorePermission(activity, "第三条");
        awaitCustomToast("第三条");
    }

    /**
     * A cancelled toast must not block the next one. The first toast of a process can also be
     * shown from a plain thread with no Looper, both through CustomToast and, with the float-view
     * op denied, through the system Toast.
     */
    @Test
    public void toastsShowAfterACancelAndFromThreadsWithoutALooper() throws Exception {
        CustomToast.makeText(activity, "取消的").cancel();
        ToastUtils.showToast(activity, "取消之后");
        awaitCustomToast("取消之后");

        // As at the first toast of a process, nothing is built yet.
        ReflectionHelpers.setStaticField(CustomToast.class, "instance", null);
        ReflectionHelpers.setStaticField(ToastUtils.class, "toast", null);
        Thread thread = new Thread(() -> ToastUtils.showToast(activity, "后台"));
        thread.start();
        // join waits until showToast has returned on the looper-less thread; the window is then
        // found by idling the main looper inside awaitCustomToast.
        thread.join();
        awaitCustomToast("后台");
        denyFloatView();
        thread = new Thread(() -> ToastUtils.showToast(activity, "后台备用"));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("后台备用", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls for about ten seconds, 400 rounds of 25 ms each. Every round runs the main looper's
     * pending work, then searches every window Robolectric's window manager holds for a message
     * TextView with exactly this text. It returns at the first match and fails the test if none
     * appears, which lets queued or cross-thread toasts arrive late.
     */
    private static void awaitCustomToast(String message) throws InterruptedException {
        ShadowWindowManagerImpl windows = Shadow.extract(BaseApplication.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE));
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (View view : windows.getViews()) {
                TextView text = view.findViewById(R.id.message);
                if (text != null && message.equals(text.getText().toString())) {
                    return;
                }
            }
            Thread.sleep(25);
        }
        fail("no toast: " + message);
    }

    /**
     * An empty title or message hides its view. An empty right-button text hides that button and
     * the split line, leaving one button whose click runs the one-button listener and dismisses.
     * The close button also dismisses, but without calling that listener.
     */
    @Test
    public void buttonDialogHidesWhatItIsNotGiven() {
        final List<String> clicks = new ArrayList<>();
        ButtonDialog dialog = new ButtonDialog(activity);
        dialog.setOnDialogOneButtonClickListener(() -> clicks.add("one"));
        dialog.showDialog("", "内容", "知道了", "");
        assertNull(text(dialog, R.id.tv_dialog_title));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_dialog_horizontal_right).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.v_horizontal_split_line).getVisibility());
        dialog.findViewById(R.id.btn_dialog_horizontal_left).performClick();
        assertEquals(List.of("one"), clicks);
        assertFalse(dialog.isShowing());
        dialog.showDialog("标题", "", "知道了", "");
        assertNull(text(dialog, R.id.tv_dialog_msg));
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("one"), clicks);
    }

    /**
     * Showing again while already showing keeps the dialog up and replaces its text, here with the
     * permission_grant_again string.
     */
    @Test
    public void loadingDialogShowsTheLatestText() {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show("加载中");
        assertEquals("加载中", text(dialog, R.id.mLoadingText));
        dialog.show(R.string.permission_grant_again);
        assertTrue(dialog.isShowing());
        assertEquals("重新授权", text(dialog, R.id.mLoadingText));
    }
}
