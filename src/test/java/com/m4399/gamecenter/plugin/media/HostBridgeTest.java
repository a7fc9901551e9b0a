package com.m4399.gamecenter.plugin.media;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import com.m4399.framework.BaseApplication;
import com.m4399.framework.net.ILoadPageEventListener;
import com.m4399.gamecenter.plugin.main.manager.user.UserCenterManager;
import com.m4399.gamecenter.plugin.media.controllers.BaseActivity;
import com.m4399.gamecenter.plugin.media.manager.MainPluginBridge;
import com.m4399.gamecenter.plugin.media.manager.router.PluginActivityLauncher;
import com.m4399.gamecenter.plugin.media.providers.QrAuthSessionProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plug-in's calls into its host: page routing, the main plug-in's token and signed requests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostBridgeTest {
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        PluginHostExample.loadPlugin();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    @Test
    public void launcherOpensMainPluginPagesWithTransitions() {
        Bundle bundle = new Bundle();
        bundle.putInt("game_id", 7);
        PluginActivityLauncher.getInstance().openQrAuthLogin(activity, bundle, 5);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        String main = PluginActivityLauncher.PLUGIN_MAIN_PACKAGE_NAME;
        assertEquals(new ComponentName(main, main + ".controllers.qrcode.QrAuthLoginActivity"), started.intent.getComponent());
        assertEquals(7, started.intent.getIntExtra("game_id", 0));
        assertEquals(5, started.requestCode);
        assertEquals(R.anim.m4399_navigtor_push_left_in, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.m4399_navigtor_push_left_out, shadow.getPendingTransitionExitAnimationResourceId());

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bundle own = new Bundle();
        own.putString("bundle_key_open_enter_anim", "m4399_navigtor_push_left_out");
        own.putString("bundle_key_open_exit_anim", "m4399_navigtor_push_left_in");
        PluginActivityLauncher.getInstance().openUserHomePage(activity, own);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(main + ".controllers.user.UserHomePageActivity", shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(R.anim.m4399_navigtor_push_left_out, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.m4399_navigtor_push_left_in, shadow.getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void tokenComesFromTheMainPlugin() {
        UserCenterManager.setToken("token-42");
        assertEquals("token-42", MainPluginBridge.getToken());
    }

    @Test
    public void qrAuthSessionIsPostedToTheApi() throws Exception {
        final List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/service/android/user-qrAuthSession.html", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"code\":100}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        BaseApplication.getApplication().getStartupConfig().setApiHost("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        QrAuthSessionProvider provider = new QrAuthSessionProvider();
        provider.setSession("session-1");
        try {
            assertEquals("success", load(provider));
            assertEquals(List.of("POST data=session-1"), requests);
        } finally {
            server.stop(0);
        }
        assertEquals("failure", load(provider));
    }

    private static String load(QrAuthSessionProvider provider) throws InterruptedException {
        final String[] outcome = new String[1];
        provider.loadData(new ILoadPageEventListener() {
            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onFailure(Throwable error, int code, String content) {
                outcome[0] = "failure";
            }
        });
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }
}
