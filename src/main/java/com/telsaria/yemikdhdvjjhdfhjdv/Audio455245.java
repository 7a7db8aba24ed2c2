/*
 * Runs an audio playlist screen: it gets a playlist built from resources, or loaded and expanded
 * by a playlist manager service, shows it in a RecyclerView, and drives a bound AudioService for
 * playback while a bound AudioCacheService tracks downloads. Input from the control buttons, list
 * rows, context menu and options menu becomes play, pause, stop, download and ringtone requests.
 * Results come back through four local broadcast receivers that refresh the controls, the list and
 * the local playlist. onStart binds both services and registers the receivers and onStop undoes
 * both, so the service fields stay null until the connections arrive. Repeat and shuffle modes
 * live in shared preferences and are copied onto both the local and the service's playlist, and a
 * background task reconciles each track's cache entry with files on disk and the player state.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the player buttons through onClick and from playlist rows through
 * onItemClick and onCreateItemContextMenu, so user actions on this screen enter through one of
 * those methods or the options menu.
 */
public class Audio455245 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Ids for the activity's managed dialogs: showDialog builds each one once through
     * onCreateDialog and refills it in onPrepareDialog on every showing, while removeDialog
     * discards the instance so the next showDialog builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for context-menu entries. onCreateItemContextMenu stores the action in the group
     * id and the track index in the item id, and onContextItemSelected dispatches on the group, so
     * each value must stay distinct from the others.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_PLAY_DOWNLOADED = 15;
    private static final int MENU_GROUP_ID_CONTENT_PAUSE = 16;
    private static final int MENU_GROUP_ID_CONTENT_STOP = 17;
    private static final int MENU_GROUP_ID_PLAY_FROM_BEGINNING = 18;
    private static final int MENU_GROUP_ID_DELETE_DOWNLOAD = 19;

    private static boolean ready = true;
    /**
     * One checker shared by every instance of the screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    private int mToolbarColor;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Gives the lowercased screen type with an event suffix, which works out to audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Text for the track-info dialog. The loader callbacks fill these just before showDialog,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across a recreation so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 marks that the app id has not been looked up yet; onCreate fills it once and the share
     * paths pass it to AppInfo.getName.
     */
    int appId = -1;

    /**
     * Set only by the audio ServiceConnection and cleared in onDestroy; calls into the service are
     * guarded against null because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStart binds only when both are false and onStop unbinds when either is
     * true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when the cache connection is established. cacheBound guards the context-menu lookup that
     * reads from it, while the download and delete actions fall back to startService intents when
     * it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Switches that gate the ringtone, notification, alarm and share entries, both when the
     * context menu is built and when an entry is chosen; shareMenuEnabled instead decides whether
     * the options-menu share action is pinned or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track list must be produced by the playlist manager service rather than built
     * directly from resources. The playlist then arrives later through PlaylistManagerReceiver,
     * and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a playlist and the service exist; refreshList and
     * the service connection consume it, whichever sees both first, and clear it afterwards.
     */
    private boolean playFirstPending;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no-track string to decide whether newer service text
     * may overwrite it.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist this screen shows; after connecting, when the ids match, it becomes the very
     * object the service holds, so index and player-state changes are seen by both.
     */
    private Playlist playlist;
    /**
     * Created by the constructor on the thread that builds the activity; loader callbacks post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Raised when the activity hands over state for a configuration change and lowered again in
     * onPause.
     */
    private boolean retainingInstance;
    private AudioCache audioCache;
    /**
     * The one running cache sync; runCacheSyncTask cancels it before starting another, and onStop
     * cancels it outright.
     */
    private CacheSyncTask cacheTask;

    /**
     * Next visibility for the blink step; flipped on every run so the elapsed time alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    private Blinker blinker;
    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself every second,
     * but only while the service reports playing.
     */
    private Runnable progressUpdater;

    /**
     * True from the moment info is ready to show until OK or cancel closes the dialog; it is saved
     * so a recreated activity reopens the dialog content.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the current track-info dialog; replaced whenever onCreateDialog inflates a
     * new dialog.
     */
    private View trackInfoView;

    private Toast toast = null;

    /**
     * Item whose info is being fetched while the progress dialog is up. A non-null value tells
     * onPrepareDialog which loader to start, and it is saved so the fetch starts again after
     * recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * URI of the last live stream whose metadata request found no status page or got no answer;
     * that stream skips the network fetch next time. volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Loader started for the info dialog, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Vertical scroll of the info dialog, saved from the live view in onSaveInstanceState and
     * applied once the dialog has been laid out.
     */
    int trackInfoScrollY;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none; cleared
     * once a play has been attempted.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * Ringtone request waiting on a permission step: type 1, 2 or 3 for ringtone, notification or
     * alarm sound, plus the track index, with -1 in both meaning nothing is pending. The values
     * must survive the permission dialogs and the system settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Tint colours for the controls. applyToolbarTheme replaces both from the theme in onCreate
     * and again when a toolbar swatch arrives; the indicators use primary when active and
     * secondary when inactive.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Refresh action of the current options menu. It is null before the menu exists or when the
     * refresh item was removed, and the spinner start is then deferred.
     */
    private MenuItem refreshMenuItem;

    /**
     * Builds the two repeating UI runnables once per instance; they read the view and service
     * fields when they run, not when they are built.
     */
    public Audio455245() {
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // The blink may fire before setCurrentTimeText has looked up the time view, so a
                // missing view is skipped without changing the phase.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });


        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getCurrentPosition();
                        // A position of -1 means the service has none. The bar still receives -1,
                        // which ProgressBar clamps to its minimum, and the text reads 0:00.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(timeText(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                        // Rescheduling only while playing makes the loop stop by itself after a
                        // pause or stop; updatePlayerUi starts it again when playback resumes.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share and listening text for one item: the title, then a parenthesised list of
     * the non-empty artist, album and year, then the URI for remote items. For title Song, no
     * artist, album Live and year 1999 it yields Song (Live, 1999); without a title it falls back
     * to the URI alone.
     */
    private String describeTrack(AudioItem item) {
        String details = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one of the three parts is non-empty, and
                // the parts present are joined with commas in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            name += album;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                name += year;
                            }
                        }
                    }
                    name += ")";
                }
                // Remote items get their address appended after a space, so Song (Live) is
                // followed by the stream URL.
                if (item.isRemote()) {
                    String url = item.uri;
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += url;
                }
                details = name;
            }
            else {
                // With no title the text is just the URI. A null item, or one with neither title
                // nor URI, leaves the details empty, and the format string is still applied to
                // them.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    details = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, details);
    }

    /**
     * Treats the device as having cellular unless TelephonyManager reports PHONE_TYPE_NONE; a
     * device with no telephony service object also counts as cellular.
     */
    private boolean isCellularAvailable() {
        boolean hasCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellular = false;
            }
        }
        return hasCellular;
    }

    /**
     * False for a null URI, so such a stream goes straight to the plain item info instead of a
     * metadata request.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Turns stream metadata into dialog text. The pending-state fields are cleared at once, and
     * the dialog work is posted to the handler so it runs on the handler's thread whichever thread
     * calls this.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio455245.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;

                    String separator = System.getProperty("line.separator");
                    // A null result, or the same instance that empty() returns, means there is no
                    // metadata: the dialog shows the item title and no stream section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    else {
                        // A non-empty stream title is placed under the item title after a blank
                        // line, so the item title, an empty line and the stream's current title
                        // appear in that order.
                        trackInfoTitle = (shoutcastInfo.getStreamTitle().length() > 0) ? item.title + separator + separator + shoutcastInfo.getStreamTitle() : item.title;
                        // Builds one line each for online status (online when streamStatus is
                        // non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, separated by the platform line separator.
                        shoutcastText = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Album, artist and year come from file tags, so they are blanked here to keep
                    // values from an earlier file out of the dialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    // A freshly filled dialog starts at the top; only a recreated dialog restores
                    // a saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Binds the current playlist to the list, re-syncs cache status, restores the saved scroll
     * position and then acts on any pending auto-play request. It returns at once when the list
     * view does not exist.
     */
    private void refreshList() {
        if (mRecyclerView == null) {
            return;
        }

        // The adapter is created on the first call, with this activity as item-click and
        // context-menu listener; later calls swap the new playlist into the same adapter.
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455245));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new playlist may name different tracks, so cache status is reconciled for it in the
        // background.
        runCacheSyncTask();

        // getPreferences opens this activity's own file, separate from the one getPrefs opens; the
        // listIndex value in it is written by savePlaylistState.
        SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits until both the playlist and the service are present; otherwise the
        // request stays for the service connection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, so an
                // active session of this playlist is not restarted. With autoPlayTrack 3 and the
                // service paused on this list, nothing plays, yet the request is still dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                boolean serviceHasThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Shared preferences file holding the repeat and shuffle modes, read by getRepeatMode and
     * getShuffleMode and written by their setters.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.telsaria.yemikdhdvjjhdfhjdv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored mode wins, defaulting to OFF when the key is absent, and Enum.valueOf throws
     * IllegalArgumentException for a stored name it does not know. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Pushes a repeat mode to the local playlist, the service, the preferences and the indicator,
     * then toasts the message if one is given; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        updateRepeatIndicator(repeatMode);

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirror of getRepeatMode for the shuffle mode: the stored value first, SEQUENTIAL when the
     * key is absent, and the same fallbacks when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, reshuffling the
     * local one each time SHUFFLE is chosen, then updates the indicator, stores the mode and
     * toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold no playlist, or another object than this screen's; its mode is
        // updated as well so the service's next track follows the new setting.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is only reshuffled when it does not already share this playlist's order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL resets the icon and uses the muted colour, SHUFFLE
     * keeps the icon and uses the primary colour, and any other mode resets both and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF shows the plain repeat icon muted, ONE_TRACK the
     * repeat-one icon in primary, ALL_TRACKS the plain icon in primary. The SRC_IN filter applied
     * last decides the final colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From API level 23 (M), writing system settings needs a grant that Settings.System.canWrite
     * reports; on earlier versions the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of a sound request on API 23 and later: it remembers the request, explains it,
     * and on OK opens the system write-settings screen for this package. The answer comes back
     * through onActivityResult under request code 50, while cancel or dismissal forgets the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.telsaria.yemikdhdvjjhdfhjdv"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void ensureStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // Second step: with storage permission already granted the sound is set at once. Otherwise
        // the type doubles as the permission request code, so onRequestPermissionsResult can tell
        // which sound was asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a dialog explains it first and OK requests
            // the permission with the remembered type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio455245.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(Audio455245.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is carried out synchronously here, so the pending state is cleared.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Dispatches the player control buttons by view id. Play, pause and stop are sent as service
     * intents, while previous and next only move the local cursor when the service holds another
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist, resets its start position and starts the
            // current index, or index 0 without a playlist; nothing is sent until the service is
            // connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as startService intents carrying the service's own
                    // action strings rather than as direct method calls.
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist the step is done by the service; otherwise
                // only the local cursor moves and the list is redrawn so the highlight follows it.
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, reading the stored
                // mode rather than the button's state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses when opening the system
        // settings screen; the result code is ignored and the grant is checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the grant is there and a request is still pending, the flow continues with
                // the storage-permission step for the same type and track.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the playlist through the manager service. The playlist object is handed over through a
     * static setter before the SAVE intent starts, and the intent names the JSON file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.action.SAVE", null, this, Audio455245_PlaylistManager.class);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.FILENAME", "Audio455245_playlist.json");
        Audio455245_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and status state, then obtains
     * the playlist: built from resources at once, loaded or expanded by the manager service, or
     * awaited from a manager that is already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; the four receivers registered in onStart all
        // go through this manager.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455245_activity_title);

        // Inflate music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID keeps the id declared by the inflated layout's root instead of renaming it; if
        // inflation returns null the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide the recycler view: this view and its layout manager are used
        // without null checks in later methods.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The app's name is looked up only once; it is the fallback for the share text.
        if (appId == -1) {
            appId = AppInfo.getId(this);
        }
        // True when the info dialog was open or a fetch was running before recreation; it keeps
        // the saved playlist from being loaded with an age limit.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys here must match the ones written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as restoring, since onPrepareDialog starts the loader
            // again when the progress dialog is shown once more.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, so the controls show it before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack asks for a track to start once the playlist and the service are both
        // ready; -1 when the extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // When the manager service is idle the playlist is loaded or built here; when it is
        // already loading or expanding, its broadcast will deliver the playlist and only the flags
        // need setting.
        if (!Audio455245_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455245_track_types, R.array.Audio455245_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist is loaded with a one-day age limit, but 0
                // is passed while the track info dialog is showing or being restored after a
                // configuration change.
                long limitTimeSpan = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(limitTimeSpan);
            }
            else {
                // Non-expandable tracks are built directly from the resource arrays of files,
                // titles, descriptions and types, with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio455245/playlist_881946_686881_455245";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio455245_track_files, R.array.Audio455245_track_titles, R.array.Audio455245_track_descriptions, R.array.Audio455245_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name is the playlist id that hasSameId compares, which lets this
                // screen recognise its own playlist inside the service.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // On a recreation these flags came from the saved state; only a fresh start derives
            // them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio455245_track_types, R.array.Audio455245_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner for an expansion that is already running; it stops when
            // PLAYLIST_EXPANDED or an expanding error arrives.
            if (Audio455245_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the tints come from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new content view is inflated each time the dialog is created, so after
                // removeDialog the field points at the new dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                    ;
            // Cancelling the progress dialog cancels the running loader, forgets the item and
            // discards the dialog.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action with its icon when enabled, keeps the refresh action only when
     * needRefresh is set, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch still running and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items left unhandled fall through to the superclass, and the
     * method returns true unless both this code and the superclass decline.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Scrolls to the current track, or tells the user there is none when the index is -1.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    mLayoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Repeat choices are only handled while a playlist exists; otherwise the item goes to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll position, then rebuilds the playlist through the manager; the
            // spinner runs until the expanded broadcast arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The share text is chosen in this order: the service's now-playing text (unless
                // it is the "no track" text) plus the URI of a shareable item, then the playlist's
                // current item, and finally the app name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // With neither service text nor a current item, the share text names the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(Audio455245.this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the scroll position and the current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it is shown, hiding every empty section with its heading and
     * divider; for the progress dialog it starts the loader that fits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            final ScrollView scrollView;

            // Filling is skipped when the info flag is off or no content view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows a placeholder text instead of a blank line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Album, artist, year, stream metadata and description all follow one rule:
                // heading, divider and text are shown together when the value is non-empty and all
                // three are gone otherwise, so no empty heading appears.
                View labelView = trackInfoView.findViewById(R.id.album_heading);
                View lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out; before
                            // layout the view has no content height to scroll within.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO && gettingTrackInfo != null) {
            // Live streams ask the stream server for metadata, unless this same URI failed last
            // time, in which case the item's own info is shown with empty metadata.
            if (gettingTrackInfo.type.isLiveStream()) {
                if (isDifferentFromLastBad(gettingTrackInfo.uri)) {
                    AudioItem item = gettingTrackInfo;
                    pendingTask = new MetadataLoader(new TrackMetadataResultListener(this, item));
                    pendingTask.execute(new String[]{item.uri});
                }
                else {
                    showTrackInfo(gettingTrackInfo, ShoutcastInfo.empty());
                }
            }
            else {
                // Other items have their tags read: assets through ArtworkLoader with an asset
                // file descriptor, anything else through TrackCheckTask with its URI, and both
                // report to the same listener.
                final AudioItem item = gettingTrackInfo;
                TrackCheckResultListener listener = new TrackCheckResultListener(this, item);
                if (item.isAsset()) {
                    pendingTask = new ArtworkLoader(listener);
                    try {
                        String trackUri = item.uri;
                        String trackFolder = playlist.folder;
                        // The asset path joins the playlist folder and the item URI, so folder
                        // tracks and URI a.mp3 give tracks/a.mp3; with no folder the URI is used
                        // as is.
                        String filePath = (trackFolder != null && !"".equals(trackFolder)) ? trackFolder + "/" + trackUri : trackUri;
                        pendingTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and both
                        // dialogs are removed before an error names the item's title and URI.
                        // Posting defers the removal until onPrepareDialog has returned.
                        e.printStackTrace();
                        pendingTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    removeDialog(DIALOG_TRACK_INFO);
                                    showInfoDialog(R.string.error_artwork_not_found, item.title + " (" + item.uri + ")");
                                }
                            });
                        }
                    }
                }
                else {
                    pendingTask = new TrackCheckTask(listener);
                    pendingTask.execute(new String[]{item.uri});
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no item to fetch, both dialogs are closed after onPrepareDialog returns and a
            // message says there is no track.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        removeDialog(DIALOG_TRACK_INFO);
                        showInfoDialog(R.string.no_track_to_get_info, null);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the OFF entry, so an unexpected mode still leaves one entry checked.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission request started by ensureStoragePermission, whose request
     * code is the sound type: 1 ringtone, 2 notification, 3 alarm. An empty result array, which
     * the platform gives when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, including for codes that belong to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.action.LOAD", null, this, Audio455245_PlaylistManager.class);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.FILENAME", "Audio455245_playlist.json");
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager service. A shell with no tracks added, carrying
     * name, modes and id, is handed over statically; the intent passes the resource arrays to
     * expand into it and asks for a save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio455245_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio455245/playlist_881946_686881_455245";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The shell is handed over before startService, so the manager finds it when it handles
        // the EXPAND intent.
        Audio455245_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455245_track_files);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455245_track_titles);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455245_track_descriptions);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455245_track_types);
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.FILENAME", "Audio455245_playlist.json");
        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner starts at once, or is deferred until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Writes the first fully visible row, the player state and the current track index to the
     * activity's own preferences.
     */
    private void savePlaylistState() {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // on screen, for example while a tall row is scrolled halfway. Storing 0 in that case keeps the
            // value written here a valid scroll target for refreshList.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are written only when a playlist exists; the
                    // scroll position is written either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Updates the status line, remembering the text even if the view is missing so it can be saved
     * and restored.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Looks up the time views lazily; the fields keep them between calls.
     */
    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Puts a progress view in place of the refresh icon; without the menu item yet, the flag makes
     * onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Turns milliseconds into display text through TimeFormat.
     */
    private String timeText(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound after checks: external storage must be
     * mounted, the playlist and index must be valid, the item must not be a live stream, and a
     * ringtone needs a cellular device. SetRingtoneService does the work, receiving the item, the
     * folder and the type.
     */
    private void setAsRingtone(final int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams cannot become a sound; the message names the requested kind
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs cellular; notification and alarm sounds go
                        // ahead on a device without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True when the service holds a playlist with this screen's id, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Replaces any running cache sync with a new one, cancelling the old task so its result is not
     * applied.
     */
    private void runCacheSyncTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.host = this;
        cacheTask.execute();
    }

    /**
     * Stops the blink and forces the elapsed time visible, so it is not left hidden halfway
     * through a blink; does nothing before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the service reports playing and holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With no service, or
     * a service on another playlist, everything resets to idle and the list is redrawn.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // Until the service is prepared there is no duration, so the bar is left at 0
                // while enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces what is shown only when no title view is cached
                    // yet, nothing was set, or the no-track text is showing, so an error message
                    // or other status stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String posString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = timeText(pos);
                    } else {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTimeText(posString);
                    // A duration of -1 shows 0:00 instead of a negative time.
                    int duration = audioService.getDuration();
                    posString = duration != -1 ? timeText(duration) : "0:00";
                    setTotalTimeText(posString);
                    // Starts the once-a-second refresh only while playing; progressUpdater reposts
                    // itself from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags are handled, and they seek
                // only when the service holds this playlist, though the time text always follows
                // the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(timeText(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Coming back from the stopped state, an expandable playlist is brought up to date from the
     * manager's last recorded status: an expanded list is expanded again, a saved one is reloaded
     * with the one-day limit. The ad helper is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio455245_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Same one-day age limit as the first load in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog, fetch and status state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-progress item is stored only when present; onCreate reads a missing key as null.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view just before saving, so the recreated
        // dialog opens where the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the four local receivers, then shows the idle
     * or current player state; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Guarded by both flags so an unfinished bind is not repeated; the START action with
        // player type 0 and BIND_AUTO_CREATE create the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound with the same auto-create flag; cacheBound is set only by its
        // connection callback.
        if (!cacheBound) {
            bindService(new Intent("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means not registered; each receiver is created and registered once
        // per start and nulled again in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.SAVED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The service is usually not connected yet, so this first pass shows the idle state; the
        // connection callback runs it again.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist if the manager is not already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio455245_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds also when a bind was only requested, so a connection still pending is released.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache whenever it is not bound, so it is let go here even if it has
        // not connected yet.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no toolbar colour was extracted, so the controls keep their background.
        if (color != -1) {
            mToolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mToolbarColor);
            }
        }
        // A titleColor of -1 makes applyToolbarTheme fall back to the theme's foreground colour.
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // Supplies the screen's layout when the base activity asks for it.
        setContentView(R.layout.audio_main);
    }

    private int lastRotation = -1;

    /**
     * On connect, takes the service from the binder, refreshes the controls and settles which
     * playlist object both sides use before acting on a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // A paused session of this playlist starts the blink right away, since a pause that
            // happened while the screen was stopped reached no registered receiver.
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty playlist with the same id, this screen
            // adopts that object; if it holds none or an empty one, it is given this screen's
            // playlist. A non-empty playlist with another id is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Unlike refreshList, the connection starts a pending auto-play even when the
                // service is busy with something else.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // The indicators are refreshed from the stored modes now that the service side is
            // settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache service uses the shared cache file; this playlist's own cache file is
            // merged into it and deleted.
            audioCacheService.setCurrentFile(CacheSettings.CACHE_FILE);
            audioCacheService.mergeAndDelete("Audio455245_cache.dat");
            // Cache state is now available, so the list's download status is reconciled.
            runCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioCache is dropped together with the cache connection.
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Plays the tapped row; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the action as group id and the row
     * index as item id; which entries appear depends on the feature switches, cellular support,
     * cache state and whether the row is the current track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // An item gets its title as header plus a track-info entry; a null item gets a
                    // generic header and no info entry.
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_ID_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is hidden on devices without telephony, matching the check in
                // setAsRingtone.
                if (ringtoneEnabled && (isCellularAvailable())) {
                    menu.add(MENU_GROUP_ID_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ID_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_ID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
                // A cache entry is looked up only when caching is enabled, the cache service is
                // bound, and the item is cacheable and not a live stream; otherwise null leaves
                // out all download entries.
                CacheItem cacheItem = (item != null && CacheSettings.isEnabled() && cacheBound && item.isCacheable() && !item.type.isLiveStream()) ? audioCacheService.getItem(item.uri) : null;
                // Current means the service holds this playlist, the row is its current index, and
                // the service has the track prepared.
                boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrent(index) && audioService.isPrepared();
                if (cacheItem != null) {
                    // Queued or downloading entries offer cancel; entries not yet downloaded offer
                    // download-and-play and download; downloaded ones offer play-downloaded and
                    // delete.
                    if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(MENU_GROUP_ID_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    else if (!cacheItem.persisted) {
                        menu.add(MENU_GROUP_ID_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(MENU_GROUP_ID_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                    else {
                        menu.add(MENU_GROUP_ID_PLAY_DOWNLOADED, index, Menu.NONE, R.string.audio_context_menu_play_downloaded);
                        menu.add(MENU_GROUP_ID_DELETE_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                    }
                    // Play-from-beginning appears when a resume position was saved or the track is
                    // the one loaded now.
                    if (cacheItem.resumePosition > 0 || isCurrentTrack) {
                        menu.add(MENU_GROUP_ID_PLAY_FROM_BEGINNING, index, Menu.NONE, R.string.audio_context_menu_play_from_beginning);
                    }
                }
                // For the current track, pause is offered only while playing and stop always;
                // other rows get plain play unless a downloaded copy already offers
                // play-downloaded.
                if (isCurrentTrack) {
                    if (audioService.isPlaying()) {
                        menu.add(MENU_GROUP_ID_CONTENT_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    menu.add(MENU_GROUP_ID_CONTENT_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                }
                else if (cacheItem == null || !cacheItem.persisted) {
                    menu.add(MENU_GROUP_ID_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                }
            }
        }
    }

    /**
     * Makes a row current and asks the service to play it. The item is read through the adapter,
     * and nothing is sent if the adapter has no item there or the service is not connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the connection was lost the service is bound again with the same intent;
                // otherwise the controls update at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        int index;
        AudioItem audioItem;

        // onCreateItemContextMenu stores the track index as the item id and the action as the
        // group id. An id of -1 is not one of these track entries.
        index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        groupId = item.getGroupId();
        // Each sound type first needs the write-settings grant, then the storage permission; the
        // values 1, 2 and 3 identify ringtone, notification and alarm through both steps.
        if (groupId == MENU_GROUP_ID_RINGTONE) {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_NOTIFICATION_SOUND) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_ALARM_SOUND) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_SHARE) {
            // Shares one row's description as plain text; problems go to a toast and no share
            // activity opens.
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String trackDescription = describeTrack(audioItem);
                        if (trackDescription.length() == 0) {
                            trackDescription = getString(R.string.listening_to, AppInfo.getName(Audio455245.this, appId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_TRACK_INFO) {
            // Showing the progress dialog is what triggers the fetch: onPrepareDialog reads
            // gettingTrackInfo and starts the loader.
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_PLAY) {
            // Plain play and play-downloaded both go through playTrackAt.
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (groupId == MENU_GROUP_ID_CONTENT_PAUSE) {
            // Pause and stop act only if the row is still the service's current track of this
            // playlist, since the menu may have been built before playback moved on.
            if (audioService != null && playlist != null) {
                if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_CONTENT_STOP) {
            if (audioService != null && playlist != null) {
                if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_PLAY_DOWNLOADED) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (groupId == MENU_GROUP_ID_PLAY_FROM_BEGINNING) {
            // Playing from the beginning resets the item's saved playback position to 0. If it is the
            // track playing now, the player also seeks to the start. The list is redrawn only when
            // one of these actually happened.
            boolean positionReset = false;
            if (audioService != null && playlist != null) {
                if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getUri(index), 0);
                    }
                    positionReset = true;
                }
                else {
                    if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getUri(index), 0);
                        positionReset = true;
                    }
                }
            }
            if (positionReset) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_DOWNLOAD) {
            // Queues a download through the bound cache service, or starts that service with a
            // DOWNLOAD intent and autoplay off when it is unbound; live streams and items that are
            // not cacheable are skipped.
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_CANCEL_DOWNLOAD) {
            if (playlist != null) {
                // Cancelling goes only through the bound cache service; without it the request has
                // no effect.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_DELETE_DOWNLOAD) {
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is unbound.
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
            }
        }
        else if (groupId == MENU_GROUP_ID_DOWNLOAD_AND_PLAY) {
            // Downloads a track and plays it afterwards: a PendingIntent for the play action is
            // built and handed to the cache service together with the download request.
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // with flags 0, a PendingIntent matching an existing one in target and
                        // request code would be returned with the old extras.
                        int requestCode = RequestCodes.next();
                        Intent playActionIntent = null;
                        PendingIntent pendingPlayActionIntent = null;
                        Playlist playlistCopy = playlist;
                        String itemTitle = audioItem.title;
                        // The play intent carries the track index, player type 0, the playlist id
                        // and the manager's action prefix, plus the title when it is non-empty.
                        playActionIntent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.audio.action.PLAY", null, this, AudioService.class);
                        playActionIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TRACK_INDEX", index);
                        playActionIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playActionIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playActionIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYLIST_MANAGER_PREFIX", Audio455245_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playActionIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TITLE", itemTitle);
                        }
                        // A nested PendingIntent that loads the saved playlist file travels inside
                        // the play intent.
                        Intent loadActionIntent = Audio455245_PlaylistManager.createLoadIntent(this, "Audio455245_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadActionIntent, 0);
                        playActionIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        pendingPlayActionIntent = PendingIntent.getService(this, requestCode, playActionIntent, 0);
                        if (pendingPlayActionIntent != null) {
                            // With the cache service bound it downloads directly with the play
                            // intent attached; otherwise a DOWNLOAD intent with autoplay on
                            // carries it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayActionIntent);
                            }
                            else {
                                Intent intent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY", true);
                                intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY_INTENT", pendingPlayActionIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        // Every known group is reported as handled, even when its preconditions failed and nothing
        // happened.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the activity's title string.
        return getString(R.string.Audio455245_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Works out the two tint colours and applies them. Primary is the given colour, or the toolbar
     * theme's foreground when -1; secondary is a muted form of primary when the theme resolves,
     * and equal to primary otherwise.
     */
    private void applyToolbarTheme(int foregroundColor) {
        // With -1 and no toolbar theme attribute, primary keeps its previous value.
        if (foregroundColor == -1) {
            int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtil.getForegroundColor(ThemeUtil.getThemedContext(this, themeId));
            }
        }
        else {
            primaryColor = foregroundColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtil.getMutedColor(ThemeUtil.getThemedContext(this, themeId), primaryColor);
        }

        // Play, pause, previous, next, the title and both times use primary; the shuffle and
        // repeat indicators start muted, and updateShuffleIndicator and updateRepeatIndicator
        // switch them to primary when active.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shows a message with OK and Cancel. Both buttons share one click listener, which tells them
     * apart by the which argument, and dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. If
     * the service holds another playlist object it must share the id; the track index is taken
     * from the service's list when that still points at the playing item, otherwise the playing
     * item is searched in the new list, first as an item and then by URI.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isSameAs(playlist)) {
                    // A service busy with a playlist of another id is left untouched.
                    if (!currentPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // Example: the old list says index 4 but the service plays item Y, and Y is
                    // found at 2 in the new list, so 2 becomes current. When neither search finds
                    // it the result is -1 and the new list's index is left as is.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the new playlist reports playing, paused or
                // stopped like the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist simply receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to playback broadcasts from the service, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.STATE");
                // Each state maps to a control layout: preparing shows pause and resets the time,
                // stopped resets and blanks the title, playing runs a full refresh, and paused
                // starts the blink.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows real text; the no-track text
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list and re-syncs cache status, as the current
                // row's status may have changed.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                runCacheSyncTask();
            }
            else if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is known; the value is in
                // milliseconds, the same unit timeText takes.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(timeText(pos));
                }
            }
            else if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track string. While the service is stopped, real text is
                // replaced by a blank unless the no-track text is showing, so a stale title does
                // not come back after a stop.
                String text = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line and stay until newer text replaces
                // them.
                String errorMessage = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any cache broadcast, whatever its action, redraws the list and re-syncs cache status.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            runCacheSyncTask();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist delivered by the manager service after a load or an expansion, reapplies
     * the stored modes, attaches it to the service and refreshes the screen; a failed load
     * triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the old one; a service without a playlist also counts.
                boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through a static getter; null leaves
                // the current playlist in place.
                Playlist newPlaylist = Audio455245_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are refreshed and the blink restarted for a paused session, since
                    // the service may now hold the new list.
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the expanded list is not saved here;
                // expandPlaylist already asked the manager to save after expanding.
                boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio455245_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only an expansion error stops the spinner; load and save errors change
                    // nothing. valueOf throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and the player state on a
     * background thread, returning whether anything changed; onPostExecute then redraws the list.
     * host must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio455245 host;

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            boolean anyChanged = false;
            // Nothing is done until both the playlist and the cache service exist, and the result
            // is then false.
            if (host.playlist != null && host.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the audio service known, playback status is reconciled too; without it only
                // the downloaded flags are checked.
                if (host.audioService != null) {
                    boolean isPlayingThisPlaylist = host.playlist.hasSameId(host.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    anyChanged = false;
                    // The loop stops early once the task is cancelled, leaving the remaining
                    // tracks for the next run.
                    for (int i = 0; (i < count) && (!this.isCancelled()); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (host.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(trackUri);
                                if (cacheItem.persisted) {
                                    // A downloaded flag is kept only while the cache is enabled,
                                    // a file name is recorded and the cached file exists.
                                    // Otherwise the flag is cleared.
                                    boolean canKeepPersisted = cacheEnabled && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getCachePath(trackUri)).exists();
                                    if (!canKeepPersisted) {
                                        host.audioCacheService.setPersisted(trackUri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes persisted if its file is still
                                    // there and falls back to NONE otherwise; either way it counts
                                    // as a change.
                                    boolean canKeepDownloaded = cacheEnabled && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getCachePath(trackUri)).exists();
                                    if (canKeepDownloaded) {
                                        host.audioCacheService.setPersisted(trackUri, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, a queued entry for a cacheable non-stream
                                // item is queued with the service again.
                                if (autoDownloadEnabled && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one of this playlist is downgraded to
                                    // STOPPED.
                                    if (isPlayingThisPlaylist && isCurrentItem) {
                                    }
                                    else {
                                        host.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves it as is.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    anyChanged = true;
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only persisted and downloaded entries are checked
                    // against the disk, by the same rules.
                    int count = host.playlist.size();
                    anyChanged = false;
                    for (int i = 0; (i < count) && (!this.isCancelled()); ++i) {
                        String trackUri;
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            trackUri = item.uri;
                            if (host.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(trackUri);
                                if (cacheItem.persisted) {
                                    boolean canKeepPersisted = cacheEnabled && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getCachePath(trackUri)).exists();
                                    // A valid persisted entry needs no change, so the loop moves
                                    // on.
                                    if (canKeepPersisted) {
                                        continue;
                                    }
                                    host.audioCacheService.setPersisted(trackUri, false);
                                    anyChanged = true;
                                }
                                else {
                                    // Entries that are neither persisted nor DOWNLOADED are
                                    // skipped.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean canKeepDownloaded = cacheEnabled && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getCachePath(trackUri)).exists();
                                    if (canKeepDownloaded) {
                                        host.audioCacheService.setPersisted(trackUri, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws only for a run that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = ((Boolean) result).booleanValue();
            if (!this.isCancelled() && modified && host.mRecyclerView != null) {
                RecyclerView.Adapter adapter = host.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the metadata loader's outcome for one item and forwards it to the owning screen; it
     * is static and holds the screen through an explicit field.
     */
    static final class TrackMetadataResultListener implements MetadataLoader.ResultListener {
        final Audio455245 owner;
        final AudioItem item;

        TrackMetadataResultListener(Audio455245 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            // A result, possibly empty, becomes the stream metadata section of the dialog.
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onStatus(String address, int status) {
            // Only these two statuses keep the stream's address, replacing any earlier value, and
            // show the item's own title and description. Others are ignored.
            if (status == MetadataLoader.STATUS_NOT_A_STATUS_PAGE || status == MetadataLoader.STATUS_NO_ANSWER) {
                // The URI is remembered so a repeat request for this stream skips the fetch, and
                // the item's own info is shown through the handler.
                owner.lastBadHtml = item.uri;
                owner.handler.post(new ItemInfoRunnable(owner, item));
            }
        }
    }

    /**
     * Receives tag info for a non-stream item and fills the dialog fields from it; a failure posts
     * an error toast instead.
     */
    static final class TrackCheckResultListener implements TrackInfoCallback {
        final Audio455245 owner;
        final AudioItem item;

        TrackCheckResultListener(Audio455245 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed before the track-info dialog is shown.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.pendingTask = null;
            owner.gettingTrackInfo = null;
            owner.trackInfoTitle = item.title;
            // A null result shows the dialog with empty artist, album and year.
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Files have no stream metadata, so that section stays hidden.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        /**
         * The pending state is cleared and the error toast is posted to the handler.
         */
        @Override
        public final void onTrackInfoFailed() {
            owner.pendingTask = null;
            owner.gettingTrackInfo = null;
            owner.handler.post(new TrackInfoErrorRunnable(owner));
        }
    }

    /**
     * Shows the info dialog with only the item's own title and description, for streams whose
     * metadata could not be fetched.
     */
    static final class ItemInfoRunnable implements Runnable {
        final Audio455245 owner;
        final AudioItem item;

        ItemInfoRunnable(Audio455245 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.pendingTask = null;
            owner.gettingTrackInfo = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog and reports that no track info could be obtained.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio455245 owner;

        TrackInfoErrorRunnable(Audio455245 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
