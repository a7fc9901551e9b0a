/*
 * Serves cached copies of video urls from one folder. copyFile2Cache stores a file under the url's
 * name and then removes the oldest files until the total fits maxCacheSize. An IOException is
 * printed and skips that trim. getProxyUrl looks up the same name.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in for the video cache library, whose published form has no copyFile2Cache. It runs no
 * local proxy: getProxyUrl gives the cached file's URI when the cache holds the url, else the url.
 * A cached url is stored under the MD5 of the url, keeping its extension.
 */
public class HttpProxyCacheServer {
    private final File cacheDirectory;
    private final long maxCacheSize;

    private HttpProxyCacheServer(File cacheDirectory, long maxCacheSize) {
        this.cacheDirectory = cacheDirectory;
        this.maxCacheSize = maxCacheSize;
    }

    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        return file.exists() ? Uri.fromFile(file).toString() : url;
    }

    /** Copies the file into the cache for url, then trims the cache to its size, oldest first. */
    public void copyFile2Cache(String originalPath, String url) {
        try {
            cacheDirectory.mkdirs();
            Files.copy(new File(originalPath).toPath(), cacheFile(url).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        File[] files = cacheDirectory.listFiles();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (int i = 0; i < files.length && total > maxCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File cacheFile(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            String name = String.format("%032x", new BigInteger(1, digest));
            return new File(cacheDirectory, extension.isEmpty() ? name : name + "." + extension);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private File cacheDirectory;
        private long maxCacheSize = 512 * 1024 * 1024;

        public Builder(Context context) {
            cacheDirectory = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheDirectory = file;
            return this;
        }

        public Builder maxCacheSize(long maxSize) {
            maxCacheSize = maxSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheDirectory, maxCacheSize);
        }
    }
}
