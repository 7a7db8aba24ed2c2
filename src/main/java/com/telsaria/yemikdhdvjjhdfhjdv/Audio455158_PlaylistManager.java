/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences. That lets static helpers such as getStatus
 * and isLoadingOrExpanding read progress from any ContextWrapper without a service instance. The
 * static currentPlaylist links the steps: a successful load sets it, an expand reads and replaces
 * it, and a save writes it out. A CANCEL intent is caught in onStartCommand on the main thread,
 * which flags the running loader or expander while the worker is still busy.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio455158_PlaylistManager extends IntentService
{
    // extras use a different prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.telsaria.yemikdhdvjjhdfhjdv.Audio455158.PlaylistManager";

    public static String getActionPrefix()
    {
        // Action and broadcast names are this prefix plus a suffix such as action.LOAD or
        // broadcast.ERROR, so senders and receivers must build the same strings.
        return "com.telsaria.yemikdhdvjjhdfhjdv.Audio455158.PlaylistManager.";
    }

    /**
     * It is written on the main thread by a CANCEL intent and read on the worker thread, hence
     * volatile. It stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * This value, not the stored preference, is what error and not-loaded broadcasts put in their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both are kept in fields so onStartCommand and onDestroy can cancel whatever the worker
     * thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * It is static, so it outlives a single service instance and is shared with the static
     * accessors below.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio455158_PlaylistManager()
    {
        super(Audio455158_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its age. An intent without
     * this extra would get one day instead, as onHandleIntent defaults it.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio455158_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the saved copy loads and is young enough, after setting FRESH
     * and telling AudioService. Every other path returns null, with status set to NOT_FOUND,
     * ERROR_LOADING or STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null without changing status, so it stays LOADING
                // until onHandleIntent checks for cancellation. A failed one is ERROR_LOADING.
                if (loader.isCancelled())
                    return null;
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long lastSaved = loader.timestamp;
                long age = now - lastSaved;
                // The age must fall within zero and the maximum. A file saved two hours ago passes
                // a one-day limit, while a timestamp in the future gives a negative age and counts
                // as stale. A maximum of zero or less accepts any age.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                {
                    // The playlist is only read once the age check has passed, so a stale file is
                    // never parsed.
                    Playlist playlist = loader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * commit writes on the calling thread, so the stored status is already in place when the
     * broadcast that follows it is sent.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A null playlist, or a null or empty filename, fails with ERROR_SAVING and an error broadcast
     * before any loader is made. On success the status goes from SAVING to SAVED and
     * PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left from a load, so a CANCEL during the save reaches this one.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must set the failure status first.
     * Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class depends on this manager. onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless the status is SAVING, a loader still loading or saving is marked CANCELLED. A
        // started or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;

        if (expander != null)
            if (expander.isStarted() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // The maximum age defaults to one day when the extra is missing.
            long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after the load returns and overrides any loaded result,
                // even though AudioService has already been told of it. The check also covers an
                // expander left over from an earlier EXPAND on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Storing the playlist here is what lets later EXPAND and SAVE intents
                        // work on it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carried is whatever loadPlaylist left, such as NOT_FOUND, STALE
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;

            if (playlist != null)
            {
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // All four array ids default to 0 when missing, so callers must supply each one
                // for getStringArray to find.
                int filesResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Saving needs the flag set and a filename that is not empty. A null filename
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new expander copies the playlist's id, name and metadata, then
                        // builds a new playlist from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.version = playlist.version;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancellation during expand wins over any result and reports the id of the
                // original playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    // Order: the status becomes EXPANDED, AudioService is told, then
                    // currentPlaylist is replaced and announced before any save. The save writes
                    // the expanded playlist and moves the status on to SAVING or SAVED.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpand)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // With no current playlist there is no id, so the error broadcast carries neither
                // a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // If no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            savePlaylist(playlist, filename);
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action))
        {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // This runs on the main thread before the intent is queued, so it can stop work the
            // worker thread is doing. After flagging, it asks the service to stop. The intent
            // still goes to super.onStartCommand, and onHandleIntent ignores CANCEL if it arrives
            // there.
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
