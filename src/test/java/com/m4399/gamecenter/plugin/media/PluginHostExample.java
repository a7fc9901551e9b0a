/*
 * Loads the plug-in the way a host app does and, as a runnable example, calls each of its public
 * jobs and prints the results. loadPlugin, which the other tests share, installs pass-through
 * H.264 codecs in Robolectric, registers the main plug-in, then loads this package under its
 * installed version and returns its PluginApplication. run reads video paths and text from system
 * properties. With neither given, it only exercises the QR code, pinyin and version calls.
 * Otherwise the video jobs run for each file, and then all the files are merged into one output.
 */
package com.m4399.gamecenter.plugin.media;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.m4399.framework.BaseApplication;
import com.m4399.plugin.PluginManager;
import com.m4399.plugin.PluginPackage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import rx.observers.TestSubscriber;

import static org.robolectric.Shadows.shadowOf;

/**
 * An example host, run under Robolectric with the host app stand-in as the application: it loads
 * the plug-in as a host does and calls its jobs on -Dvideos=a.mp4,b.mp4 and -Dtext=...
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    public static final String MEDIA_PACKAGE = "com.m4399.gamecenter.plugin.media";
    public static final String MAIN_PACKAGE = "com.m4399.gamecenter.plugin.main";

    /**
     * Registers the main plug-in, then loads this one. The device's H.264 codecs are Robolectric's
     * pass-through codecs, with buffers large enough for real frames.
     */
    public static PluginApplication loadPlugin() throws Exception {
        BaseApplication host = BaseApplication.getApplication();
        // Both buffer sizes are 1 << 21 bytes, 2 MiB. The codec copies each input buffer to its
        // output unchanged, so frame bytes pass through decoding and encoding as they are.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in));
        // One config serves as both decoder and encoder for video/avc. A test that needs other
        // codec behaviour registers its own after loadPlugin.
        ShadowMediaCodec.addDecoder("video/avc", codec);
        ShadowMediaCodec.addEncoder("video/avc", codec);
        // Both plug-ins come from the test class loader, since their classes are on the test
        // classpath.
        ClassLoader classLoader = PluginHostExample.class.getClassLoader();
        // The main plug-in is registered first, with a fixed version of 1.0, code 1 and a null
        // application class; only then is the media plug-in loaded.
        PluginManager.getInstance().loadPlugin(host, new PluginPackage(MAIN_PACKAGE, "1.0", 1, classLoader), null);
        // The version name and code come from the host's package manager. getPackageInfo throws
        // NameNotFoundException if the package is not known there.
        PackageInfo info = host.getPackageManager().getPackageInfo(MEDIA_PACKAGE, 0);
        PluginPackage media = new PluginPackage(MEDIA_PACKAGE, info.versionName, info.versionCode, classLoader);
        // Given an application class name, loadPlugin gives back the plug-in's application
        // instance, cast here to PluginApplication.
        return (PluginApplication) PluginManager.getInstance().loadPlugin(host, media, PluginApplication.class.getName());
    }

    @Test
    public void run() throws Exception {
        PluginApplication plugin = loadPlugin();
        // An absent or empty property gives no videos. split runs only on a non-empty value,
        // because "".split(",") would give one empty path.
        String[] videos = System.getProperty("videos", "").isEmpty() ? new String[0] : System.getProperty("videos").split(",");
        String text = System.getProperty("text", "");
        for (String video : videos) {
            System.out.println("parseVideoInfo " + video + ": " + plugin.parseVideoInfo(video));
            TestSubscriber<JSONObject> compressed = new TestSubscriber<>();
            plugin.compressVideo(compressed, new JSONObject().put("videoPath", video));
            // Compression can end after compressVideo returns, so the run waits for it. The copy
            // and merge results below are printed without waiting.
            compressed.awaitTerminalEvent();
            System.out.println("compressVideo " + video + ": " + compressed.getOnNextEvents() + " " + compressed.getOnErrorEvents());
            // The url only names the cache entry and is never fetched; getVideoCacheUrl then gives
            // the cached copy's file URI for it.
            String url = "http://example.com/" + new File(video).getName();
            TestSubscriber<JSONObject> copied = new TestSubscriber<>();
            plugin.copyVideo2Cache(copied, new JSONObject().put("originalVideoPath", video).put("videoUrl", url));
            System.out.println("copyVideo2Cache " + video + ": " + copied.getOnErrorEvents() + ", getVideoCacheUrl: " + PluginApplication.getVideoCacheUrl(url));
        }
        if (videos.length > 0) {
            // The merged file goes in the host's files folder. The result line prints its size on
            // success, and the errors otherwise.
            File output = new File(host().getFilesDir(), "merged.mp4");
            TestSubscriber<JSONObject> merged = new TestSubscriber<>();
            plugin.mergeVideo(merged, new JSONObject().put("inputVideoPaths", new JSONArray(Arrays.asList(videos))).put("outputVideoPath", output.getPath()));
            System.out.println("mergeVideo: " + (merged.getOnErrorEvents().isEmpty() ? output + " " + output.length() + " bytes" : merged.getOnErrorEvents()));
        }
        TestSubscriber<Bitmap> qrCode = new TestSubscriber<>();
        // With empty text, as when no property is given, createQRCode emits no bitmap and one
        // error, which the line after the loop prints.
        plugin.createQRCode(qrCode, text);
        for (Bitmap bitmap : qrCode.getOnNextEvents()) {
            System.out.println("createQRCode: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        System.out.println("createQRCode errors: " + qrCode.getOnErrorEvents());
        System.out.println("getFirstLetter: " + PluginApplication.getFirstLetter(text));
        System.out.println("getFirstTwoFlag: " + Arrays.toString(PluginApplication.getFirstTwoFlag(text)));
        // showVerision toasts only in release mode 2, so the mode is set first. The looper is
        // idled so the toast is shown before it is read.
        host().getStartupConfig().setReleaseMode(2);
        plugin.showVerision();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("showVerision: " + ShadowToast.getTextOfLatestToast());
    }

    private static BaseApplication host() {
        return BaseApplication.getApplication();
    }
}
