/*
 * Saves a cache file in the background. It takes a file name, looks up the map AudioCacheService
 * has registered under it and writes the map to that file. It then broadcasts SAVED, or ERROR when
 * no map is registered or the write fails, with the file name. onCreate puts the service in the
 * foreground, and onDestroy takes the notification down once the queued requests are done.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that the cache service registered under a file's name into that file. It is
 * started in the foreground, so it shows its notification while it writes.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.telsaria.yemikdhdvjjhdfhjdv.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * What a cache service started in the foreground shows while it writes a cache file.
     */
    static void startForeground(Service service) {
        // Shared with AudioCacheUpdater, so both use notification id 2 and the "audio_cache"
        // channel and show a single notification.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a missing map and a failed write get the same reply.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
