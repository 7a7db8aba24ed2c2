/*
 * Describes the operations callers use on the offline cache: per-address progress, status and
 * persisted flags, the current cache file and merges into it, and download, queue, cancel and
 * delete requests. StatusListener is how status changes are reported back.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.PendingIntent;

/**
 * The offline cache as its clients use it: entries keyed by a track's address, and downloads.
 */
public interface AudioCache {
    /**
     * AudioCacheMap calls this only when an entry's status actually changes, never for a repeat of
     * the same status.
     */
    interface StatusListener {
        void onStatusChanged(String id, CacheItem.CacheStatus status);
    }

    void setProgress(String id, int progress);

    void setStatus(String id, CacheItem.CacheStatus status);

    void setPersisted(String id, boolean persisted);

    void setCurrentFile(String fileName);

    void mergeAndDelete(String fileName);

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent pi);

    boolean queueDownload(String from);

    void cancelDownload(String id);

    boolean deleteCached(String from);

    CacheItem getItem(String id);

    boolean isTracked(String id);

    boolean isCached(String id);

    String getCachePath(String id);
}
