package com.m4399.gamecenter.plugin.media.videocompress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频轨信息：宽高、旋转角度、时长(毫秒)、码率(bit/s)与文件大小(字节)
 */
public class VideoInfo {
    public int width;
    public int height;
    public int rotation;
    public long duration;
    public long bitrate;
    public long size;

    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("width", width);
            object.put("height", height);
            object.put("rotation", rotation);
            object.put("duration", duration);
            object.put("bitrate", bitrate);
            object.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
