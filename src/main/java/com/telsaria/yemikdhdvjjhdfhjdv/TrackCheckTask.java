/*
 * Reads tags on AsyncTask's background thread and reports back on the main thread. doInBackground
 * returns the tags, null, or the caught exception. onPostExecute picks the callback by that
 * result's type.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file through MediaMetadataRetriever.
 */
public class TrackCheckTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    public TrackCheckTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Gives the retriever the file to read.
     */
    void setSource(MediaMetadataRetriever retriever, Object address) {
        // Not private, so a subclass in this package can override it to open another kind of
        // source; an address that is not a String fails the cast and is reported as a failure.
        retriever.setDataSource((String) address, new HashMap<String, String>());
    }

    /**
     * The tags, null when there are none, or the exception that stopped the read.
     */
    @Override
    protected Object doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Info counts as present when any of the three tags is non-empty; e.g. a year of 1999
            // alone still returns info.
            return (info.artist + info.album + info.year).length() > 0 ? info : null;
        } catch (RuntimeException e) {
            // Returned rather than thrown, so onPostExecute can tell a failed read from a file
            // without tags.
            return e;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing was opened
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof RuntimeException)
            callback.onTrackInfoFailed();
        else
            callback.onTrackInfo((TrackInfo) result);
    }
}
