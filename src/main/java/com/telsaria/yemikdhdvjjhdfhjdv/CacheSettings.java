/*
 * Decides where and whether caching happens. The cache counts as available only while external
 * storage reports mounted, both switches are fixed on, and downloads go to a fixed subpath under
 * the external storage root.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.os.Environment;

import java.io.File;

/**
 * Where downloads go, and the cache options: the cache and its row marks are on, and queued
 * downloads are started again.
 */
public class CacheSettings {
    /** The cache file that every page shares. */
    static final String CACHE_FILE = "audio_cache.dat";

    public static boolean isCacheAvailable() {
        // Any other storage state, such as removed or mounted read-only, returns false, because
        // only the exact MEDIA_MOUNTED string matches.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * The app's own folder on shared storage, which needs no permission.
     */
    static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.telsaria.yemikdhdvjjhdfhjdv/files/AudioCache").getPath();
    }
}
