/*
 * An Android activity that lists one audio playlist, drives playback through a bound audio
 * service, and offers per-track actions for ringtones, sharing, cache downloads and track info.
 * The playlist is either built directly from resource arrays or loaded and expanded by a separate
 * playlist manager service, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio and cache services and registers four
 * local receivers, and onStop saves, unbinds and unregisters them in the opposite direction;
 * service callbacks and receivers keep the seek bar, buttons, title and list rows in step with the
 * service's state. The playlist field may be shared with the service, which compares lists by id,
 * while CacheSyncTask reconciles cache records with files on disk in the background. Permission
 * requests, the track-info fetch and its dialog carry their state across asynchronous callbacks
 * and activity recreation in fields and the saved instance Bundle.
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
 * Serves as the click listener for the control bar and as the item-click and context-menu source
 * for PlaylistAdapter rows, so one object routes every user action.
 */
public class Audio455209 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Platform line separator, used to join lines in the track-info dialog text.
	 */
	private static final String LINE_BREAK = System.getProperty("line.separator");
	/**
	 * File name handed to the playlist manager for load, save, expand and the deferred reload that
	 * a download-and-play request carries.
	 */
	static final String PLAYLIST_FILENAME = "Audio455209_playlist.json";

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The three REQUEST_SET_* codes serve as permission request codes and as pendingRequestCode
	 * values, and each maps to one RingtoneManager type in checkPermissionAndSet and
	 * onRequestPermissionsResult; REQUEST_WRITE_SETTINGS only marks the result of the system
	 * settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Context-menu group ids. Each entry uses one of these as its group and the playlist index as
	 * its item id, so onContextItemSelected reads the action from getGroupId and the track from
	 * getItemId.
	 */
	private static final int MENU_RINGTONES = 1;
	private static final int MENU_NOTIFICATIONS = 2;
	private static final int MENU_ALARMS = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACKINFO = 6;
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_QUEUE_DOWNLOAD = 12;
	private static final int MENU_REMOVE_QUEUED = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_DOWNLOADED = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_PLAY_FROM_BEGINNING = 18;
	private static final int MENU_REMOVE_DOWNLOADED = 19;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live apart from
	 * the menu group ids, so sharing a value with one of them is harmless.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Keys into the saved instance Bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Preference file that holds the shuffle and repeat modes. List position, player state and
	 * current track go to the activity's own getPreferences file under the keys below.
	 */
	private static final String AUDIO_PREFS_NAME = "com.telsaria.yemikdhdvjjhdfhjdv.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Action of the play intent that the cache service fires as a PendingIntent once a
	 * download-and-play request finishes.
	 */
	private static final String INTENT_START_PLAYING = "com.telsaria.yemikdhdvjjhdfhjdv.audio.action.PLAY";

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It survives recreation through the Bundle, and several
	 * paths compare it with the no_track string to decide whether to replace the title.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Each receiver is null while unregistered; onStart creates and registers it only when null,
	 * and onStop unregisters it and sets it back to null, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs at a time: runCacheSyncTask cancels the previous task before starting
	 * another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask = null;
	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. showTrackInfo, TrackCheckResultListener, ItemInfoRunnable
	 * and the restored Bundle fill these fields, and onPrepareDialog reads them, so every writer
	 * must set them all before showDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved in the
	 * Bundle, and onCreate treats its presence as a configuration change.
	 */
	AudioItem gettingInfoItem;
	/**
	 * Running info fetch, kept so that onDestroy or cancelling the progress dialog can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose status page gave no usable answer; isNewBadHtml skips a
	 * new fetch for it. Being volatile, a write from any thread is seen by later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays must be expanded by the playlist manager; this decides whether
	 * onCreate, onRestart and onStop go through the manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready; each
	 * auto-play path sets it back to false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when the activity is handing over state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item; null until onCreateOptionsMenu runs, and also when the item was removed
	 * from the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
	 * show it later.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether the refresh menu item is kept; tied to playlistExpandable in onCreate.
	 */
	private boolean refreshNeeded;
	/**
	 * True from the moment track info is ready until the dialog's OK button or cancel;
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Activity's playlist. onServiceConnected may swap in the service's instance when the ids
	 * match, after which both sides share one object.
	 */
	private Playlist playlist;
	private AudioCache audioCache;
	/**
	 * Views are looked up lazily by their setters; onStop clears seekBar and trackTitleView so the
	 * next lookup finds the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from AppInfo.getId; used to name the app in share text when
	 * nothing better is known.
	 */
	int fallbackTitleId = -1;
	/**
	 * -1 means no request is pending. Set before any permission prompt and cleared on denial,
	 * cancel or completion, so a late callback can finish the same track's request.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read fresh from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused; showToast only changes its text.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarTheme, which onCreate calls and which runs again whenever
	 * onToolbarSwatchReady is called.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBindRequested is set as soon as bindService is called, and serviceBound once the
	 * connection arrives. onStart binds only when neither is set, and onStop unbinds when either
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches consulted when building the context menu and the options menu and when
	 * handling their items.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	// true while the blinking current time is hidden
	private boolean blinkHidden = false;
	/**
	 * Created with the activity, so it posts to the main thread; task callbacks use it to change
	 * dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by onServiceConnected or refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connects the activity to the audio service, then reconciles the two playlists and runs any
	 * pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The later null checks on audioService cover a null returned by serviceRef.get().
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Drawn first, so the controls show the service's state even when no playlist has been
			// loaded yet.
			refreshPlaybackUi();

			// A paused service playing this playlist starts the blinking current time, as the
			// Paused broadcast would have.
			if ((audioService != null) &&
					(isPlayingCurrentPlaylist()) &&
					(audioService.getState() == AudioService.State.Paused)) {
				startBlink();
			}

			// With matching ids the service's instance is adopted, so both share one object and
			// one current index; an empty or missing service list is replaced by ours; a different
			// non-empty service list is left alone. In every case the service restarts at position
			// 0 without auto-resume.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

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

				// An explicit track wins over autoPlayFirst, and both are consumed. For example, a
				// launch with AutoPlayTrack=3 plays index 3 and then sets autoPlayTrack to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Icons follow the stored preferences, which getShuffleMode and getRepeatMode read
			// first.
			updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connects the cache service. Once connected, the row states can be checked against real
	 * files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Points the service at the shared cache file and passes this screen's own cache file
			// name to mergeAndDelete before the first sync.
			audioCacheService.setCurrentFile(CacheSettings.CACHE_FILE);
			audioCacheService.mergeAndDelete("Audio455209_cache.dat");
			runCacheSyncTask();
		}

		// Dropping cacheBound makes the context menu and isCachedFileStored stop consulting the
		// cache service.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Each run flips the current-time text between visible and invisible. startBlink runs it while
	 * paused, and stopBlink leaves the text visible, so it cannot stay hidden.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkHidden = !blinkHidden;
			}
		}
	});

	/**
	 * Updates the seek bar and time once and reposts itself every 1000 ms only while the service
	 * is playing, so the chain stops by itself on pause or stop; refreshPlaybackUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// -1 means the service has no position; the bar still receives -1, but the
					// text reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio455209.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio455209_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability of the parent screen comes from the shared checker, using the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Lower-cases the type name and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Builds share text from a track. For title "Song", artist "A", year "1999", no album and a
	 * remote uri "u", the result is "Song (A, 1999) u" wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		// A null item or an item with neither title nor uri leaves result empty, but the formatted
		// listening_to string is still returned, so the return value is never empty.
		if (item != null) {
			String itemTitle = item.title;

			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && (artist.length() > 0));
				boolean hasAlbum = (album != null && (album.length() > 0));
				boolean hasYear = (year != null && (year.length() > 0));

				// Artist, album and year appear in that order, separated by ", ", and only the
				// non-empty ones are used; the parentheses are added only when at least one is
				// present.
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";

					if (hasArtist) {
						itemTitle += artist;

						if (hasAlbum) {
							itemTitle += ", " + album;
						}

						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							itemTitle += album;

							if (hasYear) {
								itemTitle += ", " + year;
							}
						}
						else if (hasYear) {
							itemTitle += year;
						}
					}

					itemTitle += ")";
				}

				if (item.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}

					itemTitle += item.uri;
				}

				result = itemTitle;
			}
			else {
				// Without a title, the uri alone is the description, whether or not the item is
				// remote.
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0)) {
					result = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, result);
	}

	/**
	 * trackIndex is the playlist index of the chosen track. It is stored in pendingTrackIndex so
	 * that the asynchronous permission and settings callbacks can finish the same request.
	 */
	private void checkPermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without storage permission the flow goes asynchronous: either a rationale dialog first,
		// or the system prompt directly. Both report to onRequestPermissionsResult under the same
		// request code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// pendingRequestCode was set on entry, so the request code still
								// matches when the user answers later.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio455209.this,
												new String[]
														{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);

										break;

									// The Cancel button shares this listener, so it ends up here
									// and drops the pending request.
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;

										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission is already held, so the request finishes at once and the pending state is
			// cleared right away.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than the
	 * given age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent loadIntent =
				new Intent("com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.action.LOAD", null, this,
						Audio455209_PlaylistManager.class);

		loadIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadIntent.putExtra(
				"com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds
		);

		startService(loadIntent);
	}

	/**
	 * Shows track info for a live stream. The pending fetch is cleared at once, and the dialogs
	 * are changed on the handler's thread.
	 */
	private void showTrackInfo(
			final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		gettingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					String showTitle;
					String showShoutcast;

					// Compares by reference with the value returned by ShoutcastInfo.empty(), so
					// that value means no stream info. With a stream title, the dialog title
					// becomes the item title, a blank line, then the stream title.
					if (info != null && info != ShoutcastInfo.empty()) {
						if (info.getStreamTitle().length() > 0) {
							showTitle = item.title + LINE_BREAK + LINE_BREAK +
									info.getStreamTitle();
						}
						else {
							showTitle = item.title;
						}

						// streamStatus is treated as a flag: any non-zero value selects the online text.
						showShoutcast =
								getString(info.streamStatus != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + LINE_BREAK +
										getString(R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners) + LINE_BREAK +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + LINE_BREAK +
										getString(R.string.metadata_max_listeners, info.maxListeners) + LINE_BREAK +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						showTitle = item.title;
						showShoutcast = "";
					}

					// Artist, album and year do not apply to streams and are blanked, so earlier
					// values from another track are not shown.
					trackInfoTitle = showTitle;
					trackInfoShoutcast = showShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Ignores null or empty text and shows the rest with the single reused Toast.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the active tint; every other mode resets
	 * the drawable and applies the muted tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list, then to the service's list, refreshes the icon,
	 * persists the mode name and optionally shows a toast.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service list is shuffled only when there is no activity list, or when
			// hasSameOrder reports a different order; when both sides already hold the same order,
			// it is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				// commit writes synchronously, so the next getShuffleMode call already sees the
				// new value.
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Mode preferences live in their own private file named by AUDIO_PREFS_NAME.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(AUDIO_PREFS_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable; ALL_TRACKS, OFF and any other mode get the plain
	 * repeat drawable. ONE_TRACK and ALL_TRACKS end with activeColor, and the rest with
	 * inactiveColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			switch (mode) {
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtil.getAttrColor(this,
							R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeatIcon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first so that playback follows the new mode; the activity's list, the
	 * icon and the stored preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * True only for a non-null uri that differs from the last bad stream. Only one uri is
	 * remembered, so two bad streams opened in turn are each fetched again.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean result = false;

		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * False without a cache service or with a null or empty path; otherwise true only when a file
	 * exists at the path the cache service maps this uri to. CacheSyncTask calls it from its
	 * background thread.
	 */
	private boolean isCachedFileStored(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
				new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playingCurrentPlaylist) {
		// Pause shows only when the caller says playing and the service is playing this activity's
		// playlist; while another playlist plays, the play button stays visible.
		playingCurrentPlaylist = playingCurrentPlaylist && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needed on API 23+ before the system ringtone can be changed. The pending code and track are
	 * stored first, because the answer comes back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this package. onActivityResult with
								// REQUEST_WRITE_SETTINGS then resumes through
								// checkPermissionAndSet.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.telsaria.yemikdhdvjjhdfhjdv"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the track it is playing.
	 */
	private void loadPlaylistInto(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			// Without a service list there is nothing to keep, and the new list is set directly.
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// If the service already holds the activity's current list, the index mapping is
				// skipped and only the player state is copied over.
				if (!servicePlaylist.isSameAs(playlist)) {
					// A service playing some other playlist is left untouched: the method returns
					// before setPlaylist.
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}

					// The service's index is kept when its item still matches the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// as an item and then by uri. For example, if the service's index is -1 and
					// the current item is at position 2 of the new list, index becomes 2.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index that is not valid in the new list, including -1, leaves the new
					// list's own current index in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's state into the list so that savePlaylistState stores what
				// is really playing.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * OK and Cancel share one listener, which must therefore switch on `which`; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(
			String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);

		builder.setMessage(text).
				setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sets the colors for the control bar. Passing -1 derives activeColor from the toolbar theme's
	 * foreground; any other value is used as given.
	 */
	private void applyToolbarTheme(int activeColor) {
		// If the theme attribute is missing, activeColor keeps its previous value.
		if (activeColor == -1) {
			int toolbarThemeId = ThemeUtil.getAttrResourceId(this,
					R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				this.activeColor = ThemeUtil.getForegroundColor(
						ThemeUtil.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			this.activeColor = activeColor;
		}

		// Defaults to the active color; it is muted only when the toolbar theme exists.
		inactiveColor = this.activeColor;

		int toolbarThemeId = ThemeUtil.getAttrResourceId(this,
				R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtil.getMutedColor(
					ThemeUtil.getThemedContext(this, toolbarThemeId), this.activeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);

		if (playIcon != null) {
			playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);

		if (prevIcon != null) {
			prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);

		if (nextIcon != null) {
			nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid item, a track that is
	 * not a live stream, and telephony when the type is ringtone. The first failure shows a long
	 * toast and returns; only when all pass is SetRingtoneService started.
	 */
	private void startSetRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				else {
					item = null;
				}

				if (item != null) {
					// A live stream has no file to assign, so it is refused for every type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on devices without a phone.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the playlist's folder and the ringtone type travel as extras; the
					// service's outcome comes back to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any value other than the three types throws
	 * IllegalArgumentException, and all callers in this class pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}

		return getString(resId);
	}

	/**
	 * setTotalTime and setCurrentTime look their view up on first use and do nothing while the
	 * layout lacks it.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the saved Bundle still carries the
	 * title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Makes the index current and, once the adapter has that row and the service is known, asks
	 * the service to play it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Requires recyclerView, which onCreate sets.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The play action and the service class both come from the live service object, so
			// this follows whichever service is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view forces refreshPlaybackUi to replace the title with the new
			// now-playing text.
			trackTitleView = null;

			// When not yet bound, the play intent is also used to bind; onServiceConnected then
			// draws the UI, so the refresh here is skipped.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf throws IllegalArgumentException for
	 * an unknown stored name; the playlist and service fallbacks run only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for shuffle, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * API 23 and later need the WRITE_SETTINGS grant checked at run time; older versions always
	 * return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone, so only a reported phone type of NONE returns
	 * false; this hides the ringtone entry and blocks ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Puts the bar at 0 and the time at "0:00" without touching the total time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until the time view has been found, and then leaves it visible.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Brings every playback control in line with the service. It has two paths: the service plays
	 * this playlist, or it does not.
	 */
	private void refreshPlaybackUi() {
		// Always looked up again, since onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Active path: the bar is enabled, and its range, position and texts come from the
			// service.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// Duration and position are read only when the service says it is prepared; before
				// that, the bar just sits at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no view yet, no text yet, or the
					// "no track" text, so an error message shown by the receiver stays.
					if ((trackTitleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String positionText;

					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTime(positionText);

					int duration = audioService.getDuration();

					// -1 means an unknown duration, shown as "0:00".
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					// Restarts the one-second progress chain, which stops by itself once playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Installed again on each refresh, which replaces the earlier listener.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act. The time text always follows the drag, but the
						// service seeks only while it is still playing this playlist.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Inactive path: everything is zeroed and disabled, the title shows "no track", and
			// the rows are redrawn so none stays marked as current.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Binds the services and registers the receivers each time the activity becomes visible;
	 * onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on each start, so a changed preference applies on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent only binds; it does not call startService. PLAYER_TYPE is sent as 0.
		if ((!serviceBound) && (!serviceBindRequested)) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.telsaria.yemikdhdvjjhdfhjdv.audio.action.START", null, this,
					AudioService.class);

			startIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// cacheBound is still false until onServiceConnected runs.
		if (!cacheBound) {
			bindService(new Intent("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so they see only broadcasts sent inside this
		// app's process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.telsaria.yemikdhdvjjhdfhjdv.broadcast.STATE_CHANGED");

			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.POSITION_CHANGED");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.TRACK_CHANGED");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.STATUS_CHANGE");

			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.DELETED");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.LOADED");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.SAVED");
			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction(
					"com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls from whatever state is already known before any connection arrives.
		refreshPlaybackUi();
	}

	/**
	 * False when either side is missing. Playlists are compared by id, so a reloaded copy of the
	 * same list still counts as current.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) &&
				playlist.hasSameId(audioService.getPlaylist()));
	}

	/**
	 * Builds the layout, restores saved state, then obtains the playlist by one of three routes:
	 * wait for a busy playlist manager, ask it to load a saved file, or build the list directly
	 * from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers any receiver.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio455209_activity_title);

		// Inflates the control bar into the stub; NO_ID lets the inflated root keep the id from
		// its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip a relayout when only the rows' contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Kept across calls once set; used for the app name in share text.
		if (fallbackTitleId == -1) {
			fallbackTitleId = AppInfo.getId(this);
		}

		boolean configChange = false;

		// Restores the info dialog's content and the refresh-spinner flags. A pending fetch item
		// marks this start as a configuration change.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			gettingInfoItem = savedInstanceState.getParcelable(
					STATE_GETTING_TRACK_INFO);

			// A pending fetch survives recreation; onCreate then asks for a fresh load with age 0.
			if (gettingInfoItem != null) {
				configChange = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast =
					savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			// Puts the saved title back at once, before any service connection exists.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady =
					savedInstanceState.getBoolean(STATE_START_PROGRESS_ON_READY);
			refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// A launch can name a track to play; it is kept until the service and the playlist are
		// both ready.
		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Always starts false here; in this class it is only ever cleared.
		autoPlayFirst = false;

		// A busy manager will broadcast its result itself, so no new load is started.
		// Expandability is recomputed only on a fresh start, because a recreated activity already
		// restored it.
		if (Audio455209_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio455209_track_types, R.array.Audio455209_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows the spinner now, or defers it until the menu exists.
			if (Audio455209_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			// Fresh route: lists that need expanding go through the manager, and the others are
			// built here.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio455209_track_types, R.array.Audio455209_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is one day. A value of 0 is passed after a configuration change or
				// while the info dialog is open.
				loadPlaylist((configChange || showingTrackInfo) ?
						0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// The list is built straight from the resource arrays, with modes taken from
				// preferences.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.name = "Audio455209/playlist_881946_686881_455209";

				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio455209_track_files,
						R.array.Audio455209_track_titles,
						R.array.Audio455209_track_descriptions,
						R.array.Audio455209_track_types
				);

				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The class name is the list's id; hasSameId compares it against the service's
				// list, and expandPlaylist uses the same id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				// Sets the adapter, restores the scroll position and handles auto-play.
				refreshPlaylistAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Records the current display rotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 derives the colors from the toolbar theme until the swatch callback supplies one.
		applyToolbarTheme(-1);
	}

	/**
	 * Saves the info dialog content, the pending fetch item, the refresh flags and the title text
	 * for onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingInfoItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO,
					gettingInfoItem);
		}

		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last value stays.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_ON_READY, startProgressOnReady);
		savedInstanceState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The playlist reaches the manager through the static setLoadedPlaylist, not as an intent
	 * extra, so it must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent =
				new Intent("com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.action.SAVE", null, this,
						Audio455209_PlaylistManager.class);

		saveIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio455209_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position and player state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Runs before the activity may be stopped or killed, so the next refreshPlaylistAdapter
		// can scroll back.
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Stores the first fully visible row, the player state and the current index in this
	 * activity's own preferences. For example, with row 4 cut off at the top and row 5 fully
	 * visible, 5 is stored.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, first);

					// Without a playlist only the list position is written.
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves, cancels the sync task, releases both services and all receivers, and drops cached
	 * views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && (!Audio455209_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		// A running sync would otherwise keep touching the cache service after it is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			// Unbinding is paired with the bind from onStart or playTrack, also while it has not
			// connected yet. The flags guard against unbinding twice.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// onStart binds the cache whenever it is not bound, so it is let go here even if it has
		// not connected yet.
		unbindService(cacheConnection);
		cacheBound = false;

		// Each receiver is unregistered once and set to null, so onStart registers a fresh one.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stops the info fetch and drops the service reference so neither outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		gettingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On return from the stopped state, an expandable list is refreshed from the manager's last
	 * outcome.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// AdHelper.reset is called only for expandable lists.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio455209_PlaylistManager.readStatus(this);

			// EXPANDED triggers a new expansion; SAVED reloads the file. Any other status leaves
			// the current list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				// The same one-day maximum age as in onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Marks that this instance is being recreated for a configuration change; onPause clears it
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only the write-settings result is handled here; every result is still passed to super
	 * afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With the grant, the pending request continues to the storage permission step; without
		// it, the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes a ringtone, notification or alarm request once storage permission is answered.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				// An empty grantResults array, as for an interrupted request, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including ones passed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Share becomes an always-visible action; refresh stays only when the list can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();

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

		// A spinner requested before the menu existed is shown now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();

			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				// OFF and unknown modes keep the "off" entry.
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						break;
				}

				MenuItem item = submenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options-menu actions; anything left unhandled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;

		switch (id) {
			// The shuffle entries change the mode and still pass the item to the base class.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Scrolls to the current track, or shows a toast when there is none.
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			// The repeat entries act only with a playlist; otherwise they fall through to the base
			// class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;

			// Saves the list position first, because the expanded list reloads the adapter and
			// restores that position.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}

				break;

			// Share text comes from what the service is playing, then from the playlist's current
			// track, then from the app name.
			case R.id.share:
				String shareText = "";

				// When prepared, the now-playing text is used unless it is the "no track" text,
				// and a remote track also adds its uri.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
				else if (playlist != null) {
					// Without a prepared service, the playlist's current track is described;
					// describeItem never returns empty text.
					int index = playlist.getCurrentIndex();

					if (index != -1) {
						shareText = describeItem(playlist.getCurrentItem());
					}
				}

				// Empty text falls back to "listening to" plus the app name.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getName(this, fallbackTitleId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds a row's context menu. Each entry carries its action as the group and the row index as
	 * the item id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			// The track-info entry is offered only for a real item; otherwise the header uses a
			// generic title.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs telephony; notification and alarm sounds do not.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_RINGTONES, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATIONS, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_ALARMS, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}

			// The download and playback entries follow the track's cache and player state.
			boolean current = isPlayingCurrentPlaylist() && playlist.isCurrent(index) && audioService.isPrepared();
			CacheItem cacheItem = (CacheSettings.isEnabled() && cacheBound && item.isCacheable() &&
					!item.type.isLiveStream()) ? audioCacheService.getItem(item.uri) : null;

			// Cache entries depend on the record: queued or downloading offers cancel; not
			// persisted offers download, with or without playing; persisted offers play downloaded
			// and delete.
			if (cacheItem != null) {
				if ((cacheItem.status == CacheItem.CacheStatus.QUEUED) || (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)) {
					menu.add(MENU_REMOVE_QUEUED, index, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (!cacheItem.persisted) {
					menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_QUEUE_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
				}
				else {
					menu.add(MENU_PLAY_DOWNLOADED, index, 0, R.string.audio_context_menu_play_downloaded);
					menu.add(MENU_REMOVE_DOWNLOADED, index, 0, R.string.audio_context_menu_delete_download);
				}

				// Restart is offered when a resume point exists or the track is the one currently
				// prepared.
				if ((cacheItem.resumePosition > 0) || current) {
					menu.add(MENU_PLAY_FROM_BEGINNING, index, 0, R.string.audio_context_menu_play_from_beginning);
				}
			}

			// The current track gets pause, while playing, and stop. Any other track gets a plain
			// play entry unless a persisted download already supplies "play downloaded".
			if (current) {
				if (audioService.isPlaying()) {
					menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
				}

				menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
			}
			else if ((cacheItem == null) || !cacheItem.persisted) {
				menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
			}
		}
	}

	/**
	 * Dispatches a context action by group id, using the item id as the playlist index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// -1 carries no row index, so it goes straight to the base class.
		if (itemId != -1) {
			int groupId = item.getGroupId();

			// Every group except track info is handled in the switch below; track info is handled
			// in the else branch.
			if (groupId != MENU_TRACKINFO) {
				Intent shareIntent = null;

				menuSwitch:
				switch (groupId) {
					case MENU_RINGTONES:
						// With the write-settings grant, the storage permission step follows;
						// without it, the user is first sent to system settings.
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								checkPermissionAndSet(REQUEST_SET_RINGTONE, itemId);
								return true;
							}

							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
							return true;
						}
						break;

					case MENU_NOTIFICATIONS:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								checkPermissionAndSet(REQUEST_SET_NOTIFICATION, itemId);
								return true;
							}

							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
							return true;
						}
						break;

					case MENU_ALARMS:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								checkPermissionAndSet(REQUEST_SET_ALARM, itemId);
								return true;
							}

							requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
							return true;
						}
						break;

					// Shares the chosen row, not the playing track, and falls back to the app name
					// on empty text.
					case MENU_SHARE:
						if (shareEnabled) {
							if (playlist != null) {
								AudioItem selected = playlist.getItem(itemId);

								if (selected != null) {
									String description = describeItem(selected);
									String shareText = (description.length() == 0) ?
											getString(R.string.listening_to,
													AppInfo.getName(this, fallbackTitleId)) :
											description;

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								startActivity(shareIntent);
								return true;
							}
						}
						break;

					// Cache and playback actions. `break menuSwitch` leaves the outer switch and
					// returns true at the end, while a plain break inside the inner switch reaches
					// the event-name calls below before returning true.
					default:
						switch (groupId) {
							// Download and then play. The play request is wrapped in a
							// PendingIntent, so the cache service can start playback once the file
							// is ready.
							case MENU_DOWNLOAD: {
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);

									if ((selected != null) && selected.isCacheable() && !selected.type.isLiveStream()) {
										// Each PendingIntent gets its own request code, so one
										// request does not replace another pending intent.
										int requestCode = RequestCodes.next();
										Playlist currentPlaylist = playlist;
										String title = selected.title;
										Intent playIntent = new Intent(INTENT_START_PLAYING, null, this,
												AudioService.class);

										playIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYER_TYPE", 0);

										if (currentPlaylist != null) {
											playIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYLIST_ID",
													currentPlaylist.id);
										}

										playIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYLIST_MANAGER_PREFIX",
												Audio455209_PlaylistManager.getActionPrefix());

										if ((title != null) && !title.isEmpty()) {
											playIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TITLE", title);
										}

										Intent loadIntent = Audio455209_PlaylistManager.createLoadIntent(this,
												PLAYLIST_FILENAME);

										// Includes a deferred load of the saved playlist file,
										// which the audio service receives along with the play
										// request.
										playIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

										PendingIntent playPendingIntent =
												PendingIntent.getService(this, requestCode, playIntent, 0);

										// A bound cache service is called directly; otherwise the
										// same request goes out as a DOWNLOAD intent that starts
										// it.
										if (playPendingIntent != null) {
											if (audioCacheService != null) {
												audioCacheService.download(selected.uri, false, true, playPendingIntent);
												break;
											}

											Intent downloadIntent = new Intent(
													"com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);

											downloadIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI",
													selected.uri);
											downloadIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY_INTENT",
													playPendingIntent);
											startService(downloadIntent);
											break;
										}

										// Without a PendingIntent, nothing is started and the user
										// is told.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break menuSwitch;
							}

							// Queues the download without auto-play, by direct call or through a
							// DOWNLOAD intent.
							case MENU_QUEUE_DOWNLOAD: {
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);

									if ((selected != null) && selected.isCacheable() && !selected.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.queueDownload(selected.uri);
											return true;
										}

										Intent downloadIntent = new Intent(
												"com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);

										downloadIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI",
												selected.uri);
										downloadIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break menuSwitch;
							}

							// Cancelling needs the bound cache service; without it nothing
							// happens, and the item still counts as handled.
							case MENU_REMOVE_QUEUED: {
								if ((playlist != null) && (audioCacheService != null)) {
									AudioItem selected = playlist.getItem(itemId);

									if (selected != null) {
										audioCacheService.cancelDownload(selected.uri);
										return true;
									}
								}
								break menuSwitch;
							}

							// Both play entries start the row's track; the download entries decide
							// which file the service uses.
							case MENU_PLAY:
							case MENU_PLAY_DOWNLOADED:
								playTrack(itemId);
								break;

							// Pause and stop act only when the row is the current track of the
							// playlist the service is playing.
							case MENU_PAUSE:
								if ((audioService != null) && (playlist != null) &&
										playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getPauseAction(), null, this,
											audioService.getClass()));
									return true;
								}
								break menuSwitch;

							case MENU_STOP:
								if ((audioService != null) && (playlist != null) &&
										playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getStopAction(), null, this,
											audioService.getClass()));
									return true;
								}
								break menuSwitch;

							// Restarts from 0: a playing current track seeks to 0 and clears its
							// saved resume point; any other track only clears the resume point.
							case MENU_PLAY_FROM_BEGINNING: {
								if ((audioService != null) && (playlist != null)) {
									boolean changed = false;

									if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
										audioService.startPosition = 0;
										audioService.setAutoResume(false);
										audioService.seekTo(0);

										if (audioCacheService != null) {
											audioCacheService.setResumePosition(playlist.getUri(itemId), 0);
										}

										changed = true;
									}
									else if (audioCacheService != null) {
										audioCacheService.setResumePosition(playlist.getUri(itemId), 0);
										changed = true;
									}

									if (changed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();

										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuSwitch;
							}

							case MENU_REMOVE_DOWNLOADED: {
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);

									if (selected != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCached(selected.uri);
											return true;
										}

										Intent deleteIntent = new Intent(
												"com.telsaria.yemikdhdvjjhdfhjdv.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);

										deleteIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.FROM_URI",
												selected.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break menuSwitch;
							}

							// Unknown groups go to the base class.
							default:
								return super.onContextItemSelected(item);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			}
			else if (playlist != null) {
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// actual fetch.
				AudioItem selected = playlist.getItem(itemId);

				if (selected != null) {
					gettingInfoItem = selected;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Creates the two managed dialogs; every other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);

				// The info layout is kept in a field, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				// OK and cancel both end the showing state, so a later recreation does not reopen
				// the dialog.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			// Indeterminate progress while track info is fetched.
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and closes the dialog; with no task running,
						// nothing is done.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Fills the info dialog, or starts the info fetch for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each section's heading, divider line and text are shown only for non-empty
				// content; empty sections are hidden entirely.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView;
					View headerView;
					View lineView;
					TextView sectionTextView;
					TextView textViewDescription;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;

						// An empty or null title shows the "no title" text instead of a blank
						// line.
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						else {
							title = trackInfoTitle;
						}

						textView.setText(title);
					}

					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					sectionTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (sectionTextView != null) {
							sectionTextView.setText(trackInfoArtist);
							sectionTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (sectionTextView != null) {
							sectionTextView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					sectionTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (sectionTextView != null) {
							sectionTextView.setText(trackInfoAlbum);
							sectionTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (sectionTextView != null) {
							sectionTextView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					sectionTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (sectionTextView != null) {
							sectionTextView.setText(trackInfoYear);
							sectionTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (sectionTextView != null) {
							sectionTextView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					sectionTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (sectionTextView != null) {
							sectionTextView.setText(trackInfoShoutcast);
							sectionTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (sectionTextView != null) {
							sectionTextView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textViewDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textViewDescription != null) {
							textViewDescription.setText(trackInfoDescription);
							textViewDescription.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the view knows
							// its content height.
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textViewDescription != null) {
							textViewDescription.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts the fetch suited to the item; its callbacks replace this dialog with the info
			// dialog.
			case TRACK_INFO_PROGRESS_DIALOG:
				final AudioItem item = gettingInfoItem;

				if (item != null) {
					// A live stream's status page is fetched unless this stream already failed; a
					// failed stream gets plain info at once.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							MetadataLoader task = new MetadataLoader(new TrackMetadataResultListener(this, item));

							infoTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						// A packaged asset is read through a file descriptor. For folder "sounds"
						// and uri "a.mp3", the asset opened is "sounds/a.mp3".
						if (item.isAsset()) {
							ArtworkLoader task = new ArtworkLoader(new TrackCheckResultListener(this, item));

							infoTask = task;

							String filename;

							try {
								filename = item.uri;

								String folder = playlist.folder;

								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}

								AssetFileDescriptor fd = getAssets().openFd(filename);

								task.execute(fd);
							}
							catch (IOException e) {
								// A missing asset ends the fetch: state is cleared and the dialog
								// is removed on the next loop turn.
								e.printStackTrace();
								infoTask = null;
								gettingInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										}
									});
								}
							}
						}
						else {
							// Any other file is checked by uri.
							TrackCheckTask task = new TrackCheckTask(new TrackCheckResultListener(this, item));
							infoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// With no item there is nothing to fetch, so the dialog is removed on the next
					// loop turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Shows the spinner in the refresh item, or, while the menu does not exist yet, remembers to
	 * show it in onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressOnReady = false;
		}
		else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Clears the spinner and any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressOnReady = false;
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
	 * file afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio455209_PlaylistManager.class);

		// The seed list is built without tracks here but carries the name, modes and class-name
		// id; the manager receives it through the static setter.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.name = "Audio455209/playlist_881946_686881_455209";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio455209_PlaylistManager.setLoadedPlaylist(builder.build());

		expandIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio455209_track_files
		);

		expandIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio455209_track_titles
		);

		expandIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio455209_track_descriptions
		);

		expandIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio455209_track_types
		);

		expandIntent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		expandIntent.putExtra(
				"com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);

		startService(expandIntent);
		// The spinner runs until the expanded or error broadcast hides it.
		showRefreshAction();
	}

	/**
	 * Cancels a running CacheSyncTask and runs a new one.
	 */
	private void runCacheSyncTask() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}

		cacheTask = new CacheSyncTask();
		// The task reads the playlist and services through this reference.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Puts the current playlist into the list view, reconciles cache records, restores the scroll
	 * position and runs any pending auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as its click and context listeners;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio455209));
		}
		else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		runCacheSyncTask();

		// Returns to the row stored by savePlaylistState, or to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int firstIndex = prefs.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}

		// Auto-play waits until both the playlist and the service exist.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistChanged = !playlist.hasSameId(audioService.getPlaylist());

				// A queued track plays only when the service is stopped, or paused on a different
				// list. autoPlayTrack is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// With nothing to auto-play, the method stops here.
				if (!autoPlayFirst) {
					return;
				}

				// Track 0 plays under the same rule as an explicit track: the service is stopped,
				// or paused on another list.
				boolean playlistChanged = !playlist.hasSameId(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Called with the toolbar's colors. A swatch of -1 leaves the control bar's background as it
	 * is.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int swatchColor, int themedColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout =
					(LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// themedColor goes to applyToolbarTheme, where -1 means deriving the color from the theme.
		applyToolbarTheme(themedColor);
	}

	/**
	 * Handles the control bar buttons.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands over the playlist and plays its current index, or index 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = 0;

					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}

					intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.TRACK_INDEX", index);
					intent.putExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, prev and next are forwarded to it;
				// otherwise only the list's current index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Row tap plays that row; a negative index is ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Receives the cache service's status broadcasts; every action is treated the same way.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache change redraws the rows and reconciles the cache records again.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			runCacheSyncTask();
		}
	}

	/**
	 * Follows the audio service's broadcasts, but only while it plays this activity's playlist;
	 * all others are dropped by the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.STATE");
				// valueOf throws if the STATE extra is null or not a State name.
				AudioService.State state = AudioService.State.valueOf(stateString);

				// Playing refreshes everything and stops the blink; Paused starts the blink;
				// Stopped resets progress; Preparing shows the new title with a zeroed bar.
				switch (state) {
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();

						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();

						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();

						// The "no track" text is left as is; any other title is cleared.
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}

						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;

					default:
						break;
				}

				// Every state change redraws the rows and re-syncs the cache records, so row
				// markers follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				runCacheSyncTask();
			}
			else if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.POSITION_CHANGED".equals(action)) {
				// Applies a seek reported by the service; a missing extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.NOW_PLAYING_TEXT");

				// Empty text shows "no track". A stopped service blanks the title unless it
				// already reads "no track".
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() ==
								AudioService.State.Stopped)) {
					if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.telsaria.yemikdhdvjjhdfhjdv.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the results of SetRingtoneService; neither action changes anything here.
	 */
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
	 * Applies the playlist manager's results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist;
				// Worked out before the playlist is replaced. It is true when the service exists
				// and either has no list or holds one with the old list's id, so a service playing
				// another playlist keeps it.
				boolean updateService =
						!((audioService == null) ||
								((audioService.getPlaylist() != null) &&
										!audioService.getPlaylist().hasSameId(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Audio455209_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					// The stored modes override whatever the loaded file carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadPlaylistInto(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saved back, so the file holds the applied modes.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// A paused service on this list starts the blink again.
					if ((audioService != null) &&
							(isPlayingCurrentPlaylist()) &&
							(audioService.getState() == AudioService.State.Paused)) {
						startBlink();
					}
				}
			}
			else if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist loadedPlaylist;
				// Same rule as for PLAYLIST_LOADED, checked before the list is replaced.
				boolean updateService =
						!((audioService == null) ||
								((audioService.getPlaylist() != null) &&
										!audioService.getPlaylist().hasSameId(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Audio455209_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadPlaylistInto(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Unlike loading, no save happens here, because the expand request already
					// asked the manager to save.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops once the expansion has arrived, whether or not a list was
				// delivered.
				hideRefreshAction();
			}
			else if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.telsaria.yemikdhdvjjhdfhjdv.Audio455209.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the spinner. valueOf throws for an unknown status
				// name.
				String statusName =
						intent.getStringExtra("com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with playback on a background thread, then
	 * redraws the rows if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio455209 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean result = false;

			// Without a playlist or a cache service, there is nothing to check and the result
			// stays false.
			if ((activity.playlist == null) || (activity.audioCacheService == null)) {
				if (activity.playlist != null) {}
			}
			else {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, samePlaylist is false, so the
					// current-item branch below never runs.
					boolean samePlaylist =
							(activity.playlist.hasSameId(activity.audioService.getPlaylist()));
					AudioItem item = samePlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					// The loop stops early once the task is cancelled.
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean audioItemMatched =
									audioItem.isSameAs(item);

							// Only tracks the cache already knows are reconciled.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A persisted record whose file is gone, or any persisted record
								// while caching is off, loses its persisted flag.
								if (cacheItem.persisted) {
									boolean exists = cacheEnabled &&
											activity.isCachedFileStored(uri);

									if (!exists) {
										activity.audioCacheService.setPersisted(uri, false);
										result = true;
									}
								}
								else {
									// A finished download becomes persisted if its file exists,
									// and otherwise is reset to NONE.
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean found = cacheEnabled &&
												activity.isCachedFileStored(uri);

										if (found) {
											activity.audioCacheService.setPersisted(uri, true);
										}
										else {
											activity.audioCacheService.setStatus(
													uri, CacheItem.CacheStatus.NONE);
										}

										result = true;
									}
								}

								// Status comes from the record as it was read above.
								CacheItem.CacheStatus status = cacheItem.status;

								// With auto-download on, queued cacheable tracks that are not live
								// streams are queued with the service again.
								if (autoCache && (status == CacheItem.CacheStatus.QUEUED)) {
									if ((audioItem.isCacheable()) &&
											(!audioItem.type.isLiveStream())) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else {
									// A record marked as playing or streaming that is no longer
									// the service's current item is set to STOPPED.
									if ((status == CacheItem.CacheStatus.PLAYING) ||
											(status == CacheItem.CacheStatus.STREAMING)) {
										if ((!samePlaylist) || (!audioItemMatched)) {
											activity.audioCacheService.setStatus(
													uri, CacheItem.CacheStatus.STOPPED
											);
											result = true;
										}
									}
								}
							}

							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged otherwise.
							if (samePlaylist && (audioItemMatched)) {
								CacheItem.CacheStatus status = null;

								if (activity.audioService.isPlaying()) {
									status = CacheItem.CacheStatus.PLAYING;

									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									}
								}
								else {
									if (activity.audioService.isPaused()) {
										status = CacheItem.CacheStatus.PAUSED;
									}
								}

								if (status != null) {
									activity.audioCacheService.setStatus(uri, status);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the file checks run.
					int size = activity.playlist.size();

					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.persisted) {
									boolean storedFile = cacheEnabled &&
											activity.isCachedFileStored(uri);

									if (!storedFile) {
										activity.audioCacheService.setPersisted(uri, false);
										result = true;
									}
								}
								else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean storedFile = cacheEnabled &&
												activity.isCachedFileStored(uri);

										if (storedFile) {
											activity.audioCacheService.setPersisted(uri, true);
										}
										else {
											activity.audioCacheService.setStatus(
													uri, CacheItem.CacheStatus.NONE);
										}

										result = true;
									}
								}
							}
						}
					}
				}
			}

			return result;
		}

		/**
		 * Runs on the main thread; the rows are redrawn only when a record changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object objResult) {
			Boolean result = (Boolean)objResult;

			// doInBackground always returns a boolean, so this cast does not fail.
			if ((!isCancelled()) && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Cancelling needs no cleanup.
		 */
		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Receives the live-stream metadata result for one item; static, with an explicit owner
	 * reference.
	 */
	static final class TrackMetadataResultListener implements MetadataLoader.ResultListener {
		final Audio455209 owner;
		final AudioItem item;

		TrackMetadataResultListener(Audio455209 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * showTrackInfo posts its dialog changes to the handler.
		 */
		@Override
		public final void onResult(ShoutcastInfo result) {
			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onStatus(String address, int status) {
			// Only these two statuses keep the stream's address in lastBadHtml, so the stream is not
			// asked again, and show the item's own title and description. Every other status is
			// ignored.
			switch (status) {
				case MetadataLoader.STATUS_NOT_A_STATUS_PAGE:
				case MetadataLoader.STATUS_NO_ANSWER:
					owner.lastBadHtml = item.uri;
					owner.handler.post(new ItemInfoRunnable(owner, item));
					return;
				default:
					return;
			}
		}
	}

	/**
	 * Receives the file-based info for one item.
	 */
	static final class TrackCheckResultListener implements TrackInfoCallback {
		final Audio455209 owner;
		final AudioItem item;

		TrackCheckResultListener(Audio455209 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Unlike onTrackInfoFailed, this calls the dialog methods directly rather than through the
		 * handler.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// The progress dialog is removed before the track-info dialog shows the details gathered below.
			owner.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			owner.infoTask = null;
			owner.gettingInfoItem = null;
			owner.trackInfoTitle = item.title;
			// Null info still shows the dialog, with the artist, album and year sections hidden.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(TRACK_INFO_DIALOG);
		}

		@Override
		public final void onTrackInfoFailed() {
			// The file could not be read: the pending fetch is cleared and the user is told.
			owner.infoTask = null;
			owner.gettingInfoItem = null;
			owner.handler.post(new TrackInfoErrorRunnable(owner));
		}
	}

	/**
	 * Posted after a bad status page.
	 */
	static final class ItemInfoRunnable implements Runnable {
		final Audio455209 owner;
		final AudioItem item;

		ItemInfoRunnable(Audio455209 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same display as the track-info callback, but artist, album and year are always empty.
			owner.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			owner.infoTask = null;
			owner.gettingInfoItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Posted by onTrackInfoFailed.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio455209 owner;

		TrackInfoErrorRunnable(Audio455209 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Dismisses the progress dialog and shows a long toast saying track info is unavailable.
			owner.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
