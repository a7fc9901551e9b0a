/*
 * Sends a signed request to "service/android/user-qrAuthSession.html" carrying the stored session
 * string as the "data" parameter. The response body is not parsed, and isEmpty always reports
 * false, so the provider is used only for the request itself.
 */
package com.m4399.gamecenter.plugin.media.providers;

import android.support.v4.util.ArrayMap;

import com.m4399.framework.net.ILoadPageEventListener;
import com.m4399.framework.providers.SignDataProvider;

import org.json.JSONObject;

/**
 * 获取二维码数据信息
 */
public class QrAuthSessionProvider extends SignDataProvider {

    private String session = "";

    /**
     * Call this before loadData; otherwise the empty default is sent as "data".
     */
    public void setSession(String session) {
        this.session = session;
    }

    @Override
    protected int getApiType() {
        return 4;
    }

    @Override
    protected void parseResponseData(JSONObject jsonObject) {

    }

    @Override
    protected void buildSignRequestParams(String sign, ArrayMap<String, String> params) {
        params.put("data", session);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    protected void clearAllData() {

    }

    public void loadData(ILoadPageEventListener listener) {
        super.loadData("service/android/user-qrAuthSession.html", 2, listener);
    }
}
