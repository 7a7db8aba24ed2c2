/*
 * Plugs asset files into TrackCheckTask's tag reading: the source it is handed must be an
 * AssetFileDescriptor, and it is passed to the retriever by file range.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file from its asset descriptor.
 */
public class ArtworkLoader extends TrackCheckTask {
    public ArtworkLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, Object source) {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            // The start offset and length pick the asset's bytes out of the file behind the
            // descriptor; the descriptor is closed in finally whether or not setDataSource throws.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
