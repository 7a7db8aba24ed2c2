package com.telsaria.yemikdhdvjjhdfhjdv;

/**
 * Receives the tags of a file on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * The file was read; info is null when it has no tags.
     */
    void onTrackInfo(TrackInfo info);

    /**
     * The file could not be read.
     */
    void onTrackInfoFailed();
}
