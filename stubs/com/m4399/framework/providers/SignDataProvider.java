package com.m4399.framework.providers;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.m4399.framework.BaseApplication;
import com.m4399.framework.net.ILoadPageEventListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host framework's signed data provider. loadData lets the subclass fill the
 * parameters, sends them off the main thread to the host's API address (method 2 as a POST form,
 * else a GET query), hands the JSON answer to parseResponseData and tells the listener on the main
 * thread. The host's signing key is not had here: the sign handed to the subclass is empty.
 */
public abstract class SignDataProvider {
    public static final int METHOD_POST = 2;

    protected abstract int getApiType();

    protected abstract void parseResponseData(JSONObject jsonObject);

    protected abstract void buildSignRequestParams(String sign, ArrayMap<String, String> params);

    public abstract boolean isEmpty();

    protected abstract void clearAllData();

    public void loadData(final String url, final int method, final ILoadPageEventListener listener) {
        final ArrayMap<String, String> params = new ArrayMap<>();
        buildSignRequestParams("", params);
        final String address = BaseApplication.getApplication().getStartupConfig().getApiHost() + url;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int code = 0;
            String content = null;
            try {
                Uri.Builder form = new Uri.Builder();
                for (int i = 0; i < params.size(); i++) {
                    form.appendQueryParameter(params.keyAt(i), params.valueAt(i));
                }
                String query = form.build().getEncodedQuery();
                HttpURLConnection connection = (HttpURLConnection) new URL(method == METHOD_POST || query == null ? address : address + "?" + query).openConnection();
                if (method == METHOD_POST) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8));
                    }
                }
                code = connection.getResponseCode();
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    content = body.toString("UTF-8");
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + code);
                }
                final JSONObject json = new JSONObject(content);
                mainHandler.post(() -> {
                    parseResponseData(json);
                    listener.onSuccess();
                });
            } catch (final Exception e) {
                final int failCode = code;
                final String failContent = content;
                mainHandler.post(() -> listener.onFailure(e, failCode, failContent));
            }
        }).start();
    }
}
