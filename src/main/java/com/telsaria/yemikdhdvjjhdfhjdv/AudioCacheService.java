/*
 * Keeps an in-memory map of cached audio items for one current cache file and coordinates separate
 * services that download audio, load and save cache files, and update other cache files, reacting
 * to their local broadcasts. Commands come in through startService actions or through the
 * AudioCache methods on the bound instance, and results go out as local broadcasts in the
 * AudioCache.broadcast namespace. Status changes stamp lastChangeTime and SAVED events stamp
 * lastSaveTime; comparing the two decides whether a save is due. A count of active downloads keeps
 * the service in the foreground with a progress notification until the last counted download ends,
 * and pending changes are saved at that point.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Process-wide registry from cache file name to its map. Being static, entries outlive this
     * service instance; startSaver publishes a map here before handing only the file name to the
     * saver, and the loader receiver reads maps back by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored, and a null map removes the name's entry instead of storing
     * it, so putCacheMap("a", null) unregisters "a". These checks also keep nulls away from
     * ConcurrentHashMap, which throws on a null key or value.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;

        // Created lazily on the first valid put; until then getCacheMap answers null for every
        // name.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, and for names with no entry;
     * switchFile treats null as "no map yet" and starts a load.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Name of the cache file whose map is cacheMap, empty until the first switchFile. While it is
     * empty, SAVE_CACHE and LOAD_CACHE without a FILENAME extra do nothing, and downloads carry an
     * empty AUDIO_CACHE_FILENAME tag.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends: each saver outcome loads it and clears it, and
     * loadFile or a LOADED event for the same name also clears it.
     */
    private String nextFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate; every broadcast this service sends or listens to goes through it, so they
     * stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Wall-clock milliseconds of the last status change and of the last confirmed save. hasChanged
     * compares them: a change at 5000 after a save at 4000 means a save is due; a SAVED event
     * handled at 6000 then makes it false until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Registered in onCreate and set back to null after unregistering in onDestroy; the null
     * checks stop a second registration of the same receiver.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Names of the load and save currently in flight, "" when none. loadFile and startSaver drop a
     * request for the name already in flight, and the receivers use them to ignore events that
     * name a different file.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * Ids of downloads this service is waiting on, filled by download() and by DOWNLOADING events.
     * An ArraySet created on first add and set back to null when the last id is removed, so
     * isPending has to handle null; end events consult it to decide whether to count a download
     * off activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() that have not ended. Each end event for the
     * current file or a pending id subtracts one; the value is clamped at 0, and reaching 0
     * triggers saveIfChanged and stopForeground(true), which removes the progress notification.
     */
    private int activeDownloads;

    /**
     * Receives the result of a deletion done by the map: success becomes a DELETED broadcast with
     * id and path, failure an ERROR broadcast carrying a formatted message and the id.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String id, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(id, path);
            else
                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Map of the current file. The field initializer gives calls made before any setCurrentFile a
     * map to work on; switchFile and merge-and-delete replace it, and onDestroy sets it to null,
     * which is why the AudioCache methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Optional extra observer, called after the STATUS_CHANGE broadcast when non-null.
     */
    private AudioCache.StatusListener listener;
    /**
     * Attached to each map made current in onCreate, switchFile and merge-and-delete. Every status
     * change stamps lastChangeTime, so the map counts as unsaved, then broadcasts STATUS_CHANGE
     * with the status enum name and the item id.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String id, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.STATUS", status.name());
            intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILE", id);
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(id, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // .. START notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On API 26 and later a notification needs a channel; the id "audio_cache" must match
            // the one given to the builder in buildNotification. Low importance with no lights,
            // vibration or badge keeps download progress quiet, and VISIBILITY_SECRET hides it on
            // the lock screen.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // .. END notification channel

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // The map from the field initializer is replaced if missing or the EMPTY sentinel and then
        // gets statusListener, so status changes made before any file is chosen are still stamped
        // and broadcast.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Covers the five downloader events handled by FileDownloaderReceiver; the saver,
            // loader and updater filters below follow the same pattern.
            IntentFilter f = new IntentFilter("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.ERROR");
            // An IntentFilter matches only when it lists every category of the intent, so this
            // category is needed for incoming intents that carry CATEGORY_DEFAULT, as every intent
            // this service broadcasts does.
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, f);
        }

        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, f);
                // With the receiver in place no save is in flight yet, and "" lets startSaver
                // accept any non-empty name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, f);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, f);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach this service through the AudioCache interface.
        return new ServiceBinder<AudioCache>(this);
    }

    /**
     * Called when all clients have disconnected. Returning true makes the
     * system call onRebind() when new clients bind later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Called if the service is currently running and the user has
     * removed a task that comes from the service's application.
     *
     * @param rootIntent The original root Intent that was used to launch
     *                   the task that is being removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /*
     * Handles the start, save, load, download and delete commands sent
     * through startService(). The service is not recreated after being
     * killed (START_NOT_STICKY).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // .. START read intent data
        String action = intent.getAction();
        // START only brings the service into the started state; SET_ITEM is accepted without
        // further work.
        if (action.equals("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.START")) {
            // .. we do nothing here
        } else if (action.equals("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME");
            // Without a FILENAME extra the save targets currentFileName; if both are empty,
            // startSaver drops the request.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, nothing is written unless a status change was stamped
            // after the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
                saveCache(fileName);
        } else if (action.equals("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME");

            // Same fallback as for saving; loadFile then drops an empty name or one whose load is
            // already in flight.
            if ((fileName == null || fileName.length() == 0)) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

            loadFile(fileName);
        } else if (action.equals("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.SET_ITEM")) {
            // .. nothing to do here
        } else if (action.equals("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.DOWNLOAD")) {
            // The PendingIntent goes to the downloader with the request and is fired by
            // FileDownloaderReceiver when the DOWNLOADED event brings it back with AUTOPLAY set.
            String from = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, pi);
        } else if (action.equals("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.DELETE")) {
            // The id of the item to delete travels in the FROM_URI extra, the same key download
            // requests use.
            String id = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI");
            deleteCached(id);
        }
        // .. END read intent data

        return START_NOT_STICKY;
    }

    /**
     * Called by the system when the service is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no downloader, saver, loader or updater event can
        // touch the map after it is detached below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFileName here means the final save below is not dropped as a
            // duplicate even if an earlier save of the same file is still running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, since startSaver publishes the current map
        // under currentFileName for the saver.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may still be held in the static cacheMaps registry after this instance is
            // gone, so its callbacks into this service are cut.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * This is called when the overall system is running low on memory, and
     * would like actively running process to try to trim/reclaim memory.
     * The service should implement this to clean up any caches.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves the current map under currentFileName when hasChanged; called when the last counted
     * download ends and on destroy.
     */
    private void saveIfChanged() {
        if (hasChanged())
            startSaver(currentFileName, cacheMap);
    }

    /**
     * Flags a cache file as not found in the private "AudioCacheService" preferences under
     * "notfound_" plus the name; mergeAndDelete reads the same key and skips flagged files.
     * apply() writes the change in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Drops empty names, a null map and a save of the name already in flight. The intent carries
     * only the file name, so the map is first published in cacheMaps under that name, and
     * savingFileName is set so the saver receiver accepts this save's events.
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
     * startService below.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, map);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes fileName current. With no registered map, a fresh map with this service's listeners
     * replaces cacheMap, is registered and the file is loaded; the LOADED event later calls this
     * method again with persist true. With a registered map, it takes over the listeners and, when
     * persist is set and the outgoing map differs, absorbs the outgoing map's entries through
     * merge before becoming cacheMap. currentFileName is updated last in both cases.
     */
    private void switchFile(String fileName, boolean persist) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (persist && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Creates the builder once and returns the same instance afterwards, so content text and
     * progress set by one caller stay until another caller overwrites them; "audio_cache" is the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts the loader unless the name is empty or already loading. loadingFileName is set before
     * startService, so a second call before the loader reports back is dropped; the loader
     * receiver clears it on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR. A
     * queued nextFileName for the same name is cleared because this call covers it.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    /**
     * Saves the current map under fileName, which may differ from currentFileName, as
     * setCurrentFile uses it for the outgoing file.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    @Override
    public final void setProgress(String id, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(id, progress);
    }

    @Override
    public final void setStatus(String id, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(id, status);
    }

    @Override
    public final void setPersisted(String id, boolean persisted) {
        if (cacheMap != null)
            cacheMap.setPersisted(id, persisted);
    }

    /**
     * Where the track resumes; 0 plays it from the beginning. The change is saved with the cache.
     */
    public final void setResumePosition(String id, int position) {
        // Stamps lastChangeTime here so the next saveIfChanged or ONLY_IF_CHANGED save includes
        // the new position.
        if (cacheMap != null) {
            cacheMap.setResumePosition(id, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Broadcast helpers: each sends a local broadcast in the AudioCache.broadcast namespace with
     * CATEGORY_DEFAULT, so a receiver's filter has to list that category to match.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI", from);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message, used when the failing component gave
     * no text; broadcastErrorMessage sends both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String id, String message) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILE", id);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI", url);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Empty names and the current name need no work. With a current file, its map is re-registered
     * and saved under its name, then the new file is switched in without merging. Without a
     * current file the map built up so far is kept by switching with persist set. With cacheMap
     * null after onDestroy it goes straight to switchFile without persist. Example: current "a",
     * call with "b" and no map registered for "b": "a" is saved and a fresh map for "b" starts
     * loading.
     */
    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (cacheMap != null) {
            if (fileName.equals(currentFileName))
                return;
            if (currentFileName != null && currentFileName.length() > 0) {
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            } else {
                switchFile(fileName, true);
                return;
            }
        }
        switchFile(fileName, false);
    }

    /**
     * Asks the loader to load fileName with MERGE_AND_DELETE so the loader receiver folds the
     * current map into it. Files flagged by markNotFound and the current file are skipped;
     * loadingFileName is neither checked nor set, so this can run alongside a normal load.
     */
    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0)
            return;
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        if (notFound || fileName.equals(currentFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME", fileName);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Null-safe membership test; false while the set is null.
     */
    final boolean isPending(String id) {
        return (pendingDownloads != null && id != null && pendingDownloads.contains(id));
    }

    /**
     * A set, so adding an id twice keeps a single entry.
     */
    private void addPendingDownload(String id) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(id);
    }

    /**
     * Returns true when the id is already pending (no second request), when it is cached and its
     * file still exists (status READY plus an ALREADY_IN_CACHE broadcast), or when a new download
     * was started; false with no map, an empty id or when CacheSettings reports no cache. A cached
     * entry whose file has gone falls through to a fresh download, and overwrite only skips the
     * cache check.
     */
    @Override
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent pi) {
        if (isPending(from))
            return true;

        if (cacheMap != null && from != null && from.length() > 0) {
            if (!overwrite && cacheMap.isCached(from)) {
                String to = cacheMap.getPath(from);
                if (new File(to).exists()) {
                    cacheMap.setStatus(from, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI", from);
                    intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (CacheSettings.isCacheAvailable()) {
                // Only a download that starts is counted and shown, so that its end event takes
                // both away again.
                Notification notification = buildNotification().setContentText("").build();
                activeDownloads++;
                // Uses the same notification id as the PROGRESS notify calls, so progress updates
                // replace this notification; calling it again for a further download reposts it.
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED goes through statusListener, so it also marks the map as changed.
                cacheMap.setStatus(from, CacheItem.CacheStatus.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; its result is not
                // checked and the path below is used either way.
                cacheDir.mkdirs();
                // The target path is recorded in the map before the request, and the downloader
                // gets it back from the map.
                String to = cacheMap.createPath(from);
                cacheMap.setPath(from, to);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI", from);
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TO_PATH", cacheMap.getPath(from));
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file; the receiver compares this tag
                // with currentFileName to tell whether an event belongs to the current map, even
                // after a later switch.
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TIMESTAMP", System.currentTimeMillis());
                if (pi != null)
                    intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY_INTENT", pi);
                // The downloader is given false here whatever the overwrite argument was.
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                // Marked pending after the request is sent; a repeated call now returns early at
                // the top, and end events count this id off activeDownloads.
                addPendingDownload(from);
                return true;
            }
        }

        return false;
    }

    /**
     * A plain request: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean queueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Only an item in QUEUED or DOWNLOADING state gets a CANCEL request; its status and the
     * download count change later, when the CANCELLED event comes back to FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String id) {
        if (cacheMap != null && id != null && id.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(id);

            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI", id);
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty id, no cache available or an id that is not cached, and
     * true otherwise. An existing file is deleted by FileDeleteTask and the map is updated in its
     * callback; a file already gone is marked not persisted and READY at once without a DELETED
     * broadcast; an empty path changes nothing.
     */
    @Override
    public final boolean deleteCached(String from) {
        if (cacheMap != null && from != null && from.length() > 0 && CacheSettings.isCacheAvailable() && cacheMap.isCached(from)) {
            final String id = from;
            final String path = cacheMap.getPath(id);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            // On success the item stays tracked but loses its persisted flag and
                            // goes back to READY; on failure the error message names the path.
                            if (deleted) {
                                cacheMap.setPersisted(id, false);
                                cacheMap.setStatus(id, CacheItem.CacheStatus.READY);
                                broadcastDeleted(id, path);
                            } else {
                                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);

                    return true;
                } else {
                    cacheMap.setPersisted(id, false);
                    cacheMap.setStatus(id, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * After onDestroy this answers CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getItem(String id) {
        if (cacheMap != null)
            return cacheMap.getItem(id);

        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String id) {
        if (cacheMap != null)
            return cacheMap.isTracked(id);

        return false;
    }

    @Override
    public final boolean isCached(String id) {
        if (cacheMap != null)
            return cacheMap.isCached(id);

        return false;
    }

    /**
     * Answers "" when no map exists.
     */
    @Override
    public final String getCachePath(String id) {
        if (cacheMap != null)
            return cacheMap.getPath(id);

        return "";
    }

    /**
     * Handles downloader events. An event belongs to the current file when its
     * AUDIO_CACHE_FILENAME tag equals currentFileName; otherwise it is still applied when the
     * current map tracks the id. DOWNLOADED, PROGRESS and CANCELLED return after handling, and a
     * DOWNLOADING event passes the later checks without matching any.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = audioCacheFile != null && audioCacheFile.equals(currentFileName);

            // .. Downloading event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI");
                // Marks the item DOWNLOADING and pending, so a later download() for this id
                // returns early, then rebroadcasts the event under the AudioCache namespace.
                if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.isTracked(from))) {
                    final String to = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TO_PATH");

                    cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(from);

                    Intent i = new Intent();
                    i.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI", from);
                    i.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(i);
                }
            }

            if ("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(from)) {
                        String to = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TO_PATH");
                        boolean autoplay = intent.getBooleanExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY", false);

                        cacheMap.setPersisted(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                        // Fires the PendingIntent the downloader carried back; a CanceledException
                        // only means its target was cancelled, and the rest of the handling goes
                        // on.
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the id is removed below; after removal isPending would be
                        // false, and a counted download tagged with another file would not be
                        // taken off activeDownloads.
                        boolean counted = isCurrentFile || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(from, to);

                        // Example: two downloads started, activeDownloads 2; the first DOWNLOADED
                        // leaves 1 and the notification stays; the second reaches 0, saves pending
                        // changes and removes the foreground notification.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // .. the download belongs to another cache file, let the updater record it there
                    if (!isCurrentFile) {
                        String to = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TO_PATH");
                        // Forwarded only when tag, id and path are all non-empty. All original
                        // extras, including AUTOPLAY and its PendingIntent, are copied, then file
                        // name, KEY and PATH are set; the updater's result comes back to
                        // AudioCacheUpdaterReceiver. A tracked id tagged with another file gets
                        // both the update above and this request.
                        if (audioCacheFile != null && !audioCacheFile.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent i = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            i.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.KEY", from);
                            i.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }

                return;
            }

            // .. Progress event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.isTracked(from))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TO_PATH");
                    String name = "";
                    if (filename != null) {
                        // Only the last path segment is shown: "/data/files/cache/track.mp3"
                        // becomes "track.mp3", and a name with neither separator is used whole.
                        name = filename;

                        // .. the target path might be a full path
                        int sep = name.lastIndexOf('/');
                        if (sep < 0)
                            sep = name.lastIndexOf('\\');
                        if (sep >= 0)
                            name = name.substring(sep + 1);
                    }

                    final Notification notification = buildNotification()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Posted under the foreground notification's id, so the shown notification is
                    // updated rather than a second one added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            // .. Cancelled event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.isTracked(from))) {
                    // The status changes for any matching event, but the count only drops for the
                    // current file or a pending id, as for DOWNLOADED.
                    cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentFile || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            // .. Error event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.isTracked(from))) {
                    // A message from the downloader is rebroadcast without the id; without one,
                    // broadcastError sends an empty FILE extra. The count then drops under the
                    // same condition as for cancellation.
                    cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(i);
                    } else
                        broadcastError();

                    if (isCurrentFile || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver events; only those naming the save in flight count, so a save replaced by a
     * later startSaver for another name is ignored. Each matching outcome clears savingFileName
     * and then starts the load queued in nextFileName, so that load waits until the save has
     * ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // .. Saved event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped with the time the event is handled; hasChanged stays false until a
                    // status change is stamped after this moment.
                    lastSaveTime = System.currentTimeMillis();

                    Intent i = new Intent();
                    i.setAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }

                return;
            }

            // .. Cancelled event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The cancellation is rebroadcast under the AudioCache namespace with the file
                    // name.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }

                return;
            }

            // .. Error event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Save errors carry no message here, so the generic ERROR broadcast is used.
                    broadcastError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader events for both normal loads and merge-and-delete requests, told apart by the
     * MERGE_AND_DELETE extra the loader echoes back.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // .. Loaded event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge-and-delete result: applied only for a file other than the current one
                    // that has a registered map. That map takes over the listeners, absorbs the
                    // current map's entries, becomes cacheMap and is registered under
                    // currentFileName, so the current name now points at the merged map.
                    if (intent.getBooleanExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null)
                                        map.merge(cacheMap);
                                    cacheMap = map;
                                    putCacheMap(currentFileName, cacheMap);
                                }

                                // The merged file's copy in the app's private files directory is
                                // deleted in the background with an empty callback, the name is
                                // flagged so mergeAndDelete skips it later, and its registry entry
                                // is dropped.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }

                                success = true;
                            }
                        }

                        // On success the merged map counts as changed, so the next save writes it
                        // under the current name, and LOADED names the merged file; with no
                        // registered map nothing is changed or broadcast.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Normal load: only the current file's result is applied. switchFile with
                        // persist picks up the loaded map from the registry and merges the entries
                        // gathered while loading into it; results for other names are ignored.
                        if (fileName.equals(currentFileName)) {
                            switchFile(fileName, true);
                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }

                            // Stamped as a change so the merged result is written by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }

                return;
            }

            // .. Cancelled event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME");
                // Only the load in flight can be cancelled; stale events for other names are
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

                return;
            }

            // .. File not found event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME");
                // For a merge-and-delete the file is flagged so later mergeAndDelete calls skip
                // it; for a normal load only the load in flight reports an error, and cacheMap
                // stays the map switchFile created.
                if (intent.getBooleanExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

                return;
            }

            // .. Error event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FILENAME");
                if (intent.getBooleanExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.MERGE_AND_DELETE", false)) {
                    // .. merge-and-delete errors are ignored
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
     * downloads tagged with another cache file; the id comes in KEY and the path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // .. Saved event
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String id = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.KEY");
                if (id != null && id.length() > 0) {
                    String filePath = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent copied into the update request is fired once the
                    // other file has recorded the download.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED, but only pending ids are counted off
                    // activeDownloads.
                    if (isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(id, filePath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(id, filePath);
                    }
                }

                return;
            }
            // Cancelled updates send no broadcast; they only take a pending id off the set and
            // activeDownloads, as the downloader's end events do.
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String id = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.KEY");
                if (id != null && id.length() > 0) {
                    if (isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
            // Update errors are handled like cancellations: no broadcast, and only a pending id is
            // counted off.
            if ("com.telsaria.yemikdhdvjjhdfhjdv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String id = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.KEY");
                if (id != null && id.length() > 0) {
                    if (isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
