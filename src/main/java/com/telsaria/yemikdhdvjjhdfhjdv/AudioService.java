/*
 * Plays a page's playlist through a MediaPlayer on the main thread. Started intents carry PLAY,
 * PAUSE, STOP, PREV or NEXT, while bound pages read and adjust state through the getters. Playlist
 * managers hand over loaded playlists through static calls that hop to the main thread by way of
 * the running instance. Every state, track and text change goes out as a local broadcast. A cached
 * copy is played instead of the network address when one exists, and cacheable tracks keep a
 * resume position in the cache map.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a page's playlist. Pages bind to it and send it PLAY, PAUSE, STOP, PREV and NEXT; it tells
 * them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.telsaria.yemikdhdvjjhdfhjdv.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /** The service that is running, for the playlist managers' static calls. */
    private static AudioService running;
    /**
     * Bound to the main looper, so playlists handed over from worker threads are taken on the same
     * thread as every other player call.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next track starts, in milliseconds, when auto-resume is off. */
    public int startPosition;
    private boolean autoResume = true;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * True while a track plays from its network address because no cached copy was found.
     */
    private boolean streaming;
    /** A PLAY for a playlist that is being loaded: its id and the track to play once it arrives. */
    private String pendingPlaylistId;
    /**
     * -1 when the PLAY request carried no track index.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        stop();
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // The loader is used only when an id and a load intent are given and differ from the
            // current playlist; otherwise the index plays in the playlist already held.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: have its manager load it, and play once it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // A cancelled load intent clears the pending request, so nothing plays.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // Whatever index previous leaves current is played, even if it did not move.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When next in MANUAL mode returns false, the current track keeps playing untouched.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager's worker thread with a playlist it loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        takeFresh(playlist);
    }

    /**
     * Called by a playlist manager's worker thread with a playlist it expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        takeFresh(playlist);
    }

    /**
     * A null playlist is ignored. When the posted task runs with no service running, the playlist
     * is dropped.
     */
    private static void takeFresh(final Playlist fresh) {
        if (fresh == null)
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null)
                    service.takePlaylist(fresh);
            }
        });
    }

    /**
     * Plays a pending track once its playlist arrives, or takes a new instance of the playlist it
     * plays, keeping the playing track current.
     */
    private void takePlaylist(Playlist fresh) {
        // When nothing is pending, pendingPlaylistId is null and this test is false.
        if (fresh.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = fresh;
            play(pendingTrackIndex);
        } else if (playlist != null && playlist != fresh && playlist.hasSameId(fresh)) {
            // When the playing track is missing from the new instance, that instance keeps its own
            // current index.
            if (currentItem != null && fresh.indexOfUri(currentItem.uri) != -1)
                fresh.setCurrentIndex(fresh.indexOfUri(currentItem.uri));
            fresh.repeatMode = playlist.repeatMode;
            fresh.shuffleMode = playlist.shuffleMode;
            playlist = fresh;
        }
    }

    private void play(int index) {
        // An absent or empty playlist produces an error broadcast and nothing else.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index))
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        // Resumes the same paused track in place rather than preparing it again; areSame compares
        // type, uri and title.
        if (state == State.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // stop releases the previous player first and saves its resume position.
        stop();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" and uri "a.mp3" open "music/a.mp3"; an empty folder opens
                // "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                String cached = cachedPath(item);
                streaming = cached == null;
                player.setDataSource(streaming ? item.uri : cached);
            }
            // The player is prepared off the main thread, and playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
    }

    /**
     * The downloaded copy of a track, when the cache holds one.
     */
    private static String cachedPath(AudioItem item) {
        // A cached copy needs a registered map for CACHE_FILE, a cached entry and a file still on
        // disk; otherwise the track streams.
        AudioCacheMap map = AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE);
        if (map == null || !map.isCached(item.uri))
            return null;
        String path = map.getPath(item.uri);
        return new File(path).exists() ? path : null;
    }

    /**
     * Keeps where a cacheable track was left, so it can resume there.
     */
    private void keepResumePosition(int position) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE);
        // Only cacheable tracks keep positions, so assets and live streams always start from
        // startPosition.
        if (map != null && currentItem != null && currentItem.isCacheable())
            map.setResumePosition(currentItem.uri, position);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            keepResumePosition(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    private void stop() {
        // With no player there is nothing to stop, and no broadcast is sent.
        if (player == null)
            return;
        // The position is read only while Playing or Paused, never during preparation.
        if (isPrepared())
            keepResumePosition(player.getCurrentPosition());
        release();
        setState(State.Stopped);
        broadcastNowPlayingText();
    }

    /**
     * Callers must check that a player exists. The state is set without a broadcast, so callers
     * send their own.
     */
    private void release() {
        player.release();
        player = null;
        currentItem = null;
        state = State.Stopped;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // With auto-resume on and a cacheable track, a stored 42000 seeks to 42 s, or a missing
        // map starts at 0. Otherwise startPosition is used, and 0 plays from the start.
        int start = startPosition;
        if (autoResume && currentItem.isCacheable()) {
            AudioCacheMap map = AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE);
            start = map != null ? map.getItem(currentItem.uri).resumePosition : 0;
        }
        if (start > 0)
            mp.seekTo(start);
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track is reset to 0, so it starts from the beginning next time.
        keepResumePosition(0);
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            // Another track, or the same one again; either way from its start.
            release();
            play(playlist.getCurrentIndex());
        } else {
            release();
            setState(State.Stopped);
            broadcastNowPlayingText();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The uri is taken before release clears currentItem.
        String uri = currentItem != null ? currentItem.uri : "";
        release();
        setState(State.Stopped);
        broadcastError(getString(R.string.unable_to_play, uri));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Also sent after the resume seek made in onPrepared.
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        // The state is mirrored into the playlist, so holders of the playlist can read it.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so receivers that filter on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** The track plays from the network rather than from a file here. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // -1 while stopped or still preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared())
            player.seekTo(millis);
    }

    /**
     * The playing track's title, or its address when it has none; "" when nothing plays.
     */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // A track titled "Intro" shows "Intro"; an untitled one shows its uri.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Pages build control intents from these getters instead of repeating the action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
