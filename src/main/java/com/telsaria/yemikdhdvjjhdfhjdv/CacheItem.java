/*
 * Holds the cache state of one track: its status, whether its file is kept, the file path, percent
 * progress and resume point. copy gives a field-by-field snapshot, so one item can change without
 * touching the other.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

/**
 * One track's entry in the offline cache, keyed by the track's address.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every new item, including one from empty(), starts in NONE with no file, zero progress and
     * position zero.
     */
    public CacheStatus status = CacheStatus.NONE;
    /** The downloaded file is kept. */
    public boolean persisted;
    /** Absolute path of the downloaded file, or "". */
    public String fileName = "";
    /** Download progress in percent. */
    public int progress;
    /** Where playback resumes, in milliseconds. */
    public int resumePosition;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.persisted = persisted;
        item.fileName = fileName;
        item.progress = progress;
        item.resumePosition = resumePosition;
        return item;
    }
}
