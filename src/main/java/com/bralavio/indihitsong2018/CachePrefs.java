/*
 * Answers the cache settings as fixed values, except storage, which is checked on each call.
 */
package com.bralavio.indihitsong2018;

import android.os.Environment;

/**
 * The cache settings of this app: caching and the automatic download of queued tracks are on, and
 * cached files go to external storage.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    public static boolean isStorageWritable() {
        // True only in the MEDIA_MOUNTED state, so read-only or removed media give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
