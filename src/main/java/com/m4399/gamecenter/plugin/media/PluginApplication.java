/*
 * Exposes the plugin's media operations to its host: video compression and cancellation by path,
 * video info parsing, merging, copying a local file into the video cache, QR code creation and
 * pinyin index keys. onInitPlugin stores the context and onCreate stores the instance in statics,
 * and the static helpers reach instance state through mApplication, so onCreate must run before
 * they are called. Asynchronous results go to rx Subscribers, and JSON read failures are sent to
 * onError. A single HttpProxyCacheServer is built lazily on first need and shared by the cache URL
 * lookup and the cache copy.
 */
package com.m4399.gamecenter.plugin.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.zxing.WriterException;
import com.m4399.framework.BaseApplication;
import com.m4399.framework.utils.FileUtils;
import com.m4399.gamecenter.plugin.media.utils.PinyinIndexer;
import com.m4399.gamecenter.plugin.media.utils.QrCodeCreator;
import com.m4399.gamecenter.plugin.media.videocompress.VideoInfo;
import com.m4399.gamecenter.plugin.media.videocompress.VideoParser;
import com.m4399.plugin.PluginPackage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

import timber.log.Timber;

public class PluginApplication extends com.m4399.plugin.PluginApplication {
    private static final String KEY_VIDEO_PATH = "videoPath";

    /**
     * Set in onInitPlugin, while mApplication is set in onCreate; both getters return null before
     * those calls.
     */
    private static Context mContext;
    private static PluginApplication mApplication;
    /**
     * Created on first use by getProxy and reused after that.
     */
    private HttpProxyCacheServer mProxy;

    public static PluginApplication getApplication() {
        return mApplication;
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onInitPlugin(Context context) {
        super.onInitPlugin(context);
        mContext = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = this;

    }

    /**
     * A null params reports "参数错误" to onError, and a missing "videoPath" sends the JSONException
     * there; otherwise the subscriber is handed to VideoCompressor, which reports the result.
     */
    public void compressVideo(Subscriber<? super JSONObject> subscriber, JSONObject params) {
        if (params == null) {
            subscriber.onError(new Throwable("参数错误"));
        } else {
            try {
                String videoPath = params.getString(KEY_VIDEO_PATH);
                VideoCompressor.convertVideo(videoPath, subscriber);
            } catch (JSONException e) {
                e.printStackTrace();
                subscriber.onError(e);
            }
        }
    }

    /**
     * Returns false when params is null or has no "videoPath"; otherwise it returns whatever
     * cancelConvertVideo returns for that path.
     */
    public boolean cancelCompressVideo(JSONObject params) {
        boolean isCancel = false;
        if (params == null) {
            Timber.e("参数错误");
        } else {
            try {
                String videoPath = params.getString(KEY_VIDEO_PATH);
                isCancel = VideoCompressor.cancelConvertVideo(videoPath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isCancel;
    }

    /**
     * Returns null for a null or empty path and when the parser yields no info; otherwise it
     * returns the info as JSON.
     */
    public JSONObject parseVideoInfo(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }

        VideoInfo info = VideoParser.processOpenVideo(videoPath);
        if (info != null) {
            return info.toJsonObject();
        }
        return null;
    }

    /**
     * params must be non-null: only a JSONException from a missing key or a wrong type reaches
     * onError.
     */
    public void mergeVideo(Subscriber<? super JSONObject> subscriber, JSONObject params) {
        try {
            JSONArray array = params.getJSONArray("inputVideoPaths");
            String outputVideoPath = params.getString("outputVideoPath");
            String[] inputVideos = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                // Each array element must be a JSON string for this cast, e.g. ["a.mp4","b.mp4"]
                // becomes a two-element array in the same order.
                inputVideos[i] = (String) array.get(i);
            }
            VideoMerger.appendVideo(inputVideos, outputVideoPath, subscriber);
        } catch (JSONException e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
    }

    /**
     * 拷贝文件到缓存
     */
    public void copyVideo2Cache(Subscriber<? super JSONObject> subscriber, JSONObject params) {
        // A missing key ends in onError, a copy in onCompleted.
        try {
            String originalVideoPath = params.getString("originalVideoPath");
            String videoUrl = params.getString("videoUrl");
            getProxy().copyFile2Cache(originalVideoPath, videoUrl);
            subscriber.onCompleted();

        } catch (JSONException e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
    }

    /**
     * Only encoding failures (WriterException) are reported here; QrCodeCreator reports the
     * empty-url case and delivers the bitmap itself.
     */
    public void createQRCode(Subscriber<? super Bitmap> subscriber, String url) {
        try {
            QrCodeCreator.createQRcode(url, subscriber);
        } catch (WriterException e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
    }

    /**
     * Static, but it goes through mApplication, so it needs onCreate to have run; the first call
     * also builds the proxy.
     */
    public static String getVideoCacheUrl(String url) {
        return getProxy().getProxyUrl(url);
    }

    public static String getFirstLetter(String hanyu) {
        return PinyinIndexer.getFirstLetter(hanyu);
    }

    public static String[] getFirstTwoFlag(String hanyu) {
        return PinyinIndexer.getFirstTwoFlag(hanyu);
    }

    private static HttpProxyCacheServer getProxy() {
        // The first call creates the proxy and stores it on the instance, and later calls return
        // that same object.
        return mApplication.mProxy == null ? (mApplication.mProxy = mApplication.newProxy()) : mApplication.mProxy;
    }

    private HttpProxyCacheServer newProxy() {
        HttpProxyCacheServer.Builder builder = new HttpProxyCacheServer.Builder(this);
        builder.cacheDirectory(FileUtils.getDir("", "videoCache"));
        // 50 * 1024 * 1024 = 52,428,800 bytes is the size limit for the "videoCache" directory.
        return builder.maxCacheSize(50 * 1024 * 1024).build();
    }

    public void showVerision() {
        // The toast appears only when the release mode is 2; any other mode returns without
        // showing anything.
        if (BaseApplication.getApplication().getStartupConfig().getReleaseMode() != 2) {
            return;
        }

        PluginPackage pluginPackage = PluginApplication.getApplication().getPluginPackage();
        String pluginVersionName = pluginPackage.getVersionName();
        int pluginVersionCode = pluginPackage.getVersionCode();
        // For example, version name "1.2" and code 5 produce "插件版本号:1.2.5".
        Toast.makeText(this, "插件版本号:" + pluginVersionName + "." + pluginVersionCode, Toast.LENGTH_SHORT).show();
    }
}
