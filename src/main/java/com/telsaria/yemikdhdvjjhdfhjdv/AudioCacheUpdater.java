/*
 * Records a finished download in a cache file other than the current one. It uses the map
 * AudioCacheService has registered under that file name. When none is registered it loads the
 * file, or starts an empty map when the file does not exist. It marks the entry persisted and
 * DOWNLOADED at the given path, saves, and broadcasts SAVED or ERROR carrying all the request's
 * extras.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is not the current one: it marks the
 * entry downloaded in that file's map, and writes the file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.telsaria.yemikdhdvjjhdfhjdv.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            // When the service already has this file's map in memory, the change goes into that
            // same object, so its users see it and not only the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setPersisted(key, true);
            // The status is set last, so a listener hears of DOWNLOADED only after path and
            // persisted are in place. A map just loaded from disk has no listener.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets the file name, key and path back.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
