/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome by local broadcast. Every step also stores a PlaylistStatus in SharedPreferences so
 * other components can poll it through the static helpers. Load reads a file through
 * Playlist.PlaylistLoader and keeps the result in the static sLoadedPlaylist. Expand builds a new
 * playlist from that one plus four string-array resources, then may save it. Save writes
 * sLoadedPlaylist to a file, so a load or setLoadedPlaylist must come before expand or save.
 * Cancel intents are handled on the main thread in onStartCommand and set flags that the worker
 * checks after each step.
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

public class Audio455209_PlaylistManager extends IntentService
{
  /**
   * PKG prefixes the actions and broadcasts and is also the preferences file name, while the
   * extras use a different prefix string.
   */
  private static final String PKG = "com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager";
  public static final String ACTION_LOAD = PKG + ".action.LOAD";
  public static final String ACTION_CANCEL = PKG + ".action.CANCEL";
  public static final String ACTION_EXPAND = PKG + ".action.EXPAND";
  public static final String ACTION_SAVE = PKG + ".action.SAVE";
  public static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = PKG + ".broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + ".broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PKG + ".broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PKG + ".broadcast.PLAYLIST_SAVED";
  public static final String EXTRA_PLAYLIST_ID = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager" + ".extra.PLAYLIST_ID";
  public static final String EXTRA_FILENAME = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager" + ".extra.FILENAME";
  public static final String EXTRA_STATUS = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager" + ".extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager" + ".extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager" + ".extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
  public static final String PREFS_NAME = PKG;
  public static final String PREF_NAME_STATUS = "STATUS";
  /**
   * Static, so it outlives the service instance between intents; it is written by a successful
   * load or expand and by setLoadedPlaylist, and read by expand and save.
   */
  private static Playlist sLoadedPlaylist = null;
  /**
   * The volatile fields are written on the main thread by onStartCommand and onDestroy while
   * onHandleIntent reads them on the worker thread; once cancelled is set it stays true for this
   * instance.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader storage;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio455209_PlaylistManager()
  {
    super("Audio455209_PlaylistManager");
  }

  /**
   * A max age of 0 takes the maxAge <= 0 branch in loadPlaylist, so a file of any age counts as
   * fresh.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio455209_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the file is fresh, and null when it is stale, missing, failed or
   * cancelled. For example, with maxAge 86,400,000 and a timestamp two hours old, age is
   * 7,200,000, which is in range, so the status becomes FRESH. A timestamp in the future gives a
   * negative age and a STALE result.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    // A new loader is made for each load and kept in the field so that cancel and onDestroy can
    // reach it during the load.
    this.storage = new Playlist.PlaylistLoader();
    if (this.storage != null)
      try
      {
        // The current time is taken before the load, so the age is measured from when loading
        // started.
        long now = System.currentTimeMillis();
        this.storage.load(this, filename);
        // A failed load is ERROR_LOADING. A cancelled one returns null without changing status,
        // so the caller's LOADING stays until the caller checks for cancellation.
        if (this.storage.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.storage.isCancelled()) || (this.storage.isFailed()))
          return playlist;
        long age = now - this.storage.timestamp;
        if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
        {
          playlist = this.storage.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        setStatus(PlaylistStatus.STALE);
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Reads the persisted status rather than a service field, so it works without a running
   * instance; it returns UNKNOWN when nothing has been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // The stored value must be a PlaylistStatus name, or valueOf throws.
    if ((prefs != null) && (prefs.contains(PREF_NAME_STATUS)))
      status = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return PKG + ".";
  }

  /**
   * Lets other code install a playlist that expand or save will use without a load.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    sLoadedPlaylist = playlist;
  }

  /**
   * A null playlist, null filename or empty filename, or an IOException during save, ends in
   * ERROR_SAVING with an error broadcast. A successful save sets SAVED and broadcasts the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // While the status is SAVING, onDestroy leaves the loader's state alone.
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(playlist);
      if (this.storage == null)
        return;
      try
      {
        this.storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the in-memory copy used in broadcasts, then commits synchronously, so readStatus sees
   * the new value once this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(PREF_NAME_STATUS, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so every caller runs setStatus first to say why
   * it failed.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getLoadedPlaylist()
  {
    return sLoadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctxWrapper)
  {
    return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both this check and its sibling read the persisted status, so they reflect the last setStatus
   * of any instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
  {
    PlaylistStatus status = readStatus(ctxWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
  {
    PlaylistStatus status = readStatus(ctxWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager must be set here because every result path sends through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader still loading or saving is marked CANCELLED unless the status is SAVING, so the
    // checks on the worker thread see the cancellation.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isLoading()) || (this.storage.isSaving())))
      this.storage.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true for
        // the whole request.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the max age is one day.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // The cancellation checks run after the load, so a cancel that arrives mid-load
          // overrides even a fresh result with CANCELLED_LOADING.
          Playlist playlist = loadPlaylist(filename, maxAge);
          if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is set before the broadcast so that receivers calling
              // getLoadedPlaylist get the new playlist.
              sLoadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        // Reads the static playlist once, so a setLoadedPlaylist call during expansion does not
        // change the input.
        Playlist inputPlaylist = sLoadedPlaylist;
        if (inputPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          Playlist playlist = null;
          String playlistId = inputPlaylist.id;
          // Each id must name a string-array resource. getStringArray throws
          // Resources.NotFoundException otherwise, including for the default 0.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns the save off. A null filename passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          // A cancel that arrived before expansion began stops here, before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylist.id);
            return;
          }
          else if (inputPlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander gets the input's id and name, then its artwork, author, description
              // and version, before expand and build make the new playlist.
              this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
              if (this.expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] track_types = res.getStringArray(trackTypesResId);
                this.expander.artwork = inputPlaylist.artwork;
                this.expander.author = inputPlaylist.author;
                this.expander.description = inputPlaylist.description;
                this.expander.version = inputPlaylist.version;
                playlist = this.expander.expand(files, titles, descriptions, track_types).build();
              }
            }
          }
          // The expander may be cancelled from onStartCommand while expand runs.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            // AudioService is notified and the static playlist is replaced before the EXPANDED
            // broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              sLoadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs after the expanded broadcast, so the stored status ends as SAVED or
            // ERROR_SAVING instead of EXPANDED.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist reads the static playlist; if it is null the request ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(sLoadedPlaylist, filename);
      }
      else
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
    // expander while the worker is still busy with an earlier intent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued here and later reaches the empty branch of onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
