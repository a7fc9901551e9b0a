/*
 * Holds the output description of a compressed video: the rotation matrix, the frame size, a cache
 * file and an ordered list of Track objects. addTrack appends a Track and returns its index.
 * addSample uses that index to pass an encoded sample's offset and BufferInfo to the matching
 * Track. A track must therefore be added before samples for it arrive.
 */
package com.m4399.gamecenter.plugin.media.videocompress;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.util.ArrayList;

@TargetApi(16)
public class VideoMovie {

    private Matrix matrix = Matrix.ROTATE_0;
    private File cacheFile;
    private int width;
    private int height;

    private ArrayList<Track> tracks = new ArrayList<>();

    public Matrix getMatrix() {
        return matrix;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setCacheFile(File file) {
        cacheFile = file;
    }

    /**
     * Only 0, 90, 180 and 270 change the matrix. Any other value, such as 45, keeps the previous
     * one, which is ROTATE_0 by default.
     */
    public void setRotation(int rotation) {
        if (rotation == 0) {
            matrix = Matrix.ROTATE_0;
        } else if (rotation == 90) {
            matrix = Matrix.ROTATE_90;
        } else if (rotation == 180) {
            matrix = Matrix.ROTATE_180;
        } else if (rotation == 270) {
            matrix = Matrix.ROTATE_270;
        }
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Returns the list itself, so changes made by the caller affect this movie.
     */
    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    public void addSample(int trackIndex, long offset, MediaCodec.BufferInfo bufferInfo) throws Exception {
        // Indices that addTrack never returned, such as -1 or tracks.size(), are dropped without
        // an error.
        if (trackIndex < 0 || trackIndex >= tracks.size()) {
            return;
        }
        Track track = tracks.get(trackIndex);
        track.addSample(offset, bufferInfo);
    }

    public int addTrack(MediaFormat mediaFormat, boolean audio) throws Exception {
        // The new Track takes the list size before it is added as its id, so the first track gets
        // 0 and the second gets 1, which matches the returned index.
        tracks.add(new Track(tracks.size(), mediaFormat, audio));
        return tracks.size() - 1;
    }
}
