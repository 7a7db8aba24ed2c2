/*
 * Runs on the IntentService worker thread, one request at a time. It loads the named cache file
 * and registers the map with AudioCacheService. It then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR, echoing the file name and the MERGE_AND_DELETE flag.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and hands its map to the cache service through the service's registry,
 * under the file's name, before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.telsaria.yemikdhdvjjhdfhjdv.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // The map is registered before the broadcast, so a receiver of LOADED can fetch it at
            // once; on any failure nothing is registered.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        // The flag defaults to false when the request lacks it and is sent back unchanged, so the
        // receiver knows what was asked for.
        reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
