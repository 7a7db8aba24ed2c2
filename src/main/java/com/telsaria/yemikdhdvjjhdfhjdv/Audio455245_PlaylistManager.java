/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field and in
 * a private SharedPreferences file, so static helpers can report progress to other components. The
 * playlist from the last successful load or expand is kept in a static field. Expanding and
 * ACTION_SAVE both start from that field, so a playlist must first be loaded or set. Cancel
 * requests are handled in onStartCommand, on the main thread, and take effect against work already
 * running.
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

public class Audio455245_PlaylistManager extends IntentService {
	
	/**
	 * The prefix ends in a dot, which setStatus and readStatus strip off to name the preferences
	 * file that holds the status.
	 */
	private final static String ACTIONPREFIX = "com.telsaria.yemikdhdvjjhdfhjdv.Audio455245.PlaylistManager.";
	private final static String EXTRAPREFIX = "com.telsaria.yemikdhdvjjhdfhjdv.PlaylistManager.";
	public final static String ACTION_LOAD = ACTIONPREFIX+"action.LOAD";
	public final static String ACTION_SAVE = ACTIONPREFIX+"action.SAVE";
	public final static String ACTION_EXPAND = ACTIONPREFIX+"action.EXPAND";
    public final static String ACTION_CANCEL = ACTIONPREFIX+"action.CANCEL";
    public final static String BROADCAST_ERROR = ACTIONPREFIX+"broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX+"broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX+"broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX+"broadcast.PLAYLIST_SAVED";
	public final static String EXTRA_FILENAME = EXTRAPREFIX + "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRAPREFIX + "extra.STATUS";
	
	public final static String EXTRA_FILES_RES_ID = EXTRAPREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";

	
	/**
	 * Honoured only when EXTRA_FILENAME is not empty. A missing filename still passes that test,
	 * but savePlaylist then rejects it and reports ERROR_SAVING.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * createLoadIntent sets this to 0, which turns the freshness check off for loads started
	 * through it.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
	
    /**
     * Static, so the playlist outlives each service instance. It is read by expand, ACTION_SAVE
     * and getLoadedPlaylist, and replaced only after a successful load or expand, or by
     * setLoadedPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ACTION_CANCEL sets this, and nothing here clears it, so later load and expand requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    
    
    
    public Audio455245_PlaylistManager() {
        super("Audio455245_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every result leaves through this manager, so it must exist before the first intent is
    	// handled.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {		
		
		// A loader is left running while the status is SAVING, so a save in progress is not cut
		// off when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
    	super.onDestroy();
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs before the intent is queued, so a cancel reaches the running loader or expander at
    	// once. The intent still goes to super and later reaches onHandleIntent, where it does
    	// nothing.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
    		cancelled = true;
    		
    		
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
    		}
    		
    		if (expander != null) {
    			expander.cancel();
    		}
    		
    		stopSelf();
    	} 
		return super.onStartCommand(intent, flags, startId);
    }
    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day. A value of 0 or less turns the freshness check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);    			    	
            	
                // A missing or empty name sets ERROR_LOADING. The error broadcast then leaves out
                // a null filename.
                if (filename != null && !"".equals(filename)) {
            	
                	Playlist newPlaylist = loadPlaylistFile(filename, maxAgeMillisecs);
                	// Checked after the load returns, so a playlist read before a cancel arrived
                	// is dropped and is never stored or announced.
                	if (cancelled || 
                			(loader != null && loader.isCancelled()) ||
                			(expander != null && expander.isCancelled()) ) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		return;
                	} else if (newPlaylist != null) {
                		if (newPlaylist != null) {
                			Intent localIntent = new Intent();
        	                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	                currentPlaylist = newPlaylist;
            	            localIntent.putExtra(EXTRA_FILENAME,  filename);
        	                localIntent.putExtra(EXTRA_PLAYLIST_ID,  newPlaylist.id);
            	            localBroadcastManager.sendBroadcast(localIntent);
                		}
                		return;
                	} else {
                		// The status extra gives the reason. For example, with the default one-day
                		// limit, a file written two days ago yields STALE, and a missing file
                		// yields NOT_FOUND.
                		Intent localIntent = new Intent();
        	            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            localIntent.putExtra(EXTRA_STATUS, status.name());  
        	            localIntent.putExtra(EXTRA_FILENAME,  filename);
            	        localBroadcastManager.sendBroadcast(localIntent);
                		return;
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            	return;
                	
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);

              	Playlist playlist = null;
              	
              	// Taken once, so a concurrent setLoadedPlaylist cannot change the source playlist
              	// partway through the expand.
              	Playlist initialPlaylist = currentPlaylist;
              	
              	if (initialPlaylist == null) {
              		setStatus(PlaylistStatus.ERROR_EXPANDING);
              		broadcastError(null, null);
              		return;
              	}
              	
              	String initialPlaylistID = initialPlaylist.id;

        		// Each id must be supplied. A missing extra defaults to 0, and getStringArray
        		// throws Resources.NotFoundException for an id it cannot find.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		boolean saveAfterExpanding = !"".equals(fileName) &&
        				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
              	
              	if (cancelled) {
              		playlist = null;
              		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistID);
                    return;
              	} else if (initialPlaylist != null) {
              		Resources res = getResources();
              		if (res != null) {
	                	// Kept in the field so onStartCommand and onDestroy can cancel it while
	                	// expand is running.
	                	expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
	                	if (expander != null) {
	        	        	String[] newFiles = res.getStringArray(filesResId);
	        	        	String[] newTitles = res.getStringArray(titlesResId);
	        	        	String[] newDescriptions = res.getStringArray(descriptionsResId);
	        	        	String[] newTrackTypes = res.getStringArray(trackTypesResId);
	        	        	// The expander takes the current playlist's description, author, version and
	        	        	// artwork before the resource arrays are passed to expand.
	        	        	expander.description = initialPlaylist.description;
	        	        	expander.author = initialPlaylist.author;
	        	        	expander.version = initialPlaylist.version;
	        	        	expander.artwork = initialPlaylist.artwork;
	        	            playlist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
	                	}
                	}
              	}
              	
              	// The cancel check comes before the result check, so an expand cancelled midway
              	// reports CANCELLED_EXPANDING even if build returned a playlist.
              	if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, initialPlaylistID);
                	return;
                } else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService hears about the expanded playlist before the broadcast goes out
                	// and before currentPlaylist is replaced.
                	AudioService.onPlaylistExpanded(playlist);
                	
                	
                	if (playlist != null) {
                		Intent localIntent = new Intent();
            	        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	        currentPlaylist = playlist;
	                    localIntent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
            	        localBroadcastManager.sendBroadcast(localIntent);
                	}
                	
                	// The save comes after the EXPANDED broadcast, so listeners receive
                	// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                	if (saveAfterExpanding) {
                		savePlaylist(playlist, fileName);
                	}
                	
                	return;
                	
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, initialPlaylistID);
                	return;
                }
               
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds at this moment. A null playlist or a
            	// missing filename ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
    	currentPlaylist = loadedPlaylist;
    }
    
    static Playlist getLoadedPlaylist() {
    	return currentPlaylist;
    }
    
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {

    	Playlist playlist = null;
    	
    	// The loader field is replaced on each load so that cancel and onDestroy act on the
    	// current load.
    	loader = new Playlist.PlaylistLoader();

        if (loader != null) {
	    	try {
	    		// The clock is read before the load, so the file's age is measured from when the
	    		// request began.
	    		long currentTimeMillis = System.currentTimeMillis();
	    		
	    		loader.load(this, filename);
	    		
	    		// cancelled or failed
	    		if (loader.isCancelled() || loader.isFailed()) {
		            // A failed load is ERROR_LOADING, which BROADCAST_PLAYLIST_NOT_LOADED reports.
		            // A cancelled one leaves the status unchanged.
		            if (loader.isFailed())
		                setStatus(PlaylistStatus.ERROR_LOADING);
		            return playlist;
		        }
	    		
	    		// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before the
	    		// request, the age exceeds the limit and the result is STALE. A negative age,
	    		// meaning a timestamp after the request time, is also STALE.
	    		long fileAgeMillisecs = currentTimeMillis - loader.timestamp;
	    		
	    		// Test to see whether the file is fresh!
	    		if (maxAgeMillisecs > 0 &&
	    				(fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
	    			setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}
		    	
		    	// The contents are read only after the freshness check passes, so a stale file is
		    	// never parsed.
		    	playlist = loader.read(this);
		    	setStatus(PlaylistStatus.FRESH);
		    	
		    	// Let the AudioService know that the playlist has been loaded.
		    	AudioService.onPlaylistLoaded(playlist);
		    	
		    } catch (FileNotFoundException fnfe) {
	        	// This catch must come before the IOException one, because FileNotFoundException
	        	// is a subclass of IOException.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	
        	// Replaces the load loader with one that wraps this playlist. Because the status is
        	// SAVING, onDestroy leaves this loader alone.
        	loader = new Playlist.PlaylistLoader(playlist);

        	if (loader == null) return;
        	
            try {
            	loader.save(this, filename);
				
            	setStatus(PlaylistStatus.SAVED);
            	
            	Intent localIntent = new Intent();
	            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            localIntent.putExtra(EXTRA_FILENAME,  filename);
	            
	            localBroadcastManager.sendBroadcast(localIntent);
            	return;
            }catch (IOException e) {
				// Falls through to the ERROR_SAVING path below.
				e.printStackTrace();
			}
            
            
        }
        // Reached both on rejected input and on a failed save.
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
    	// The file name is the action prefix without its trailing dot, the same name readStatus
    	// opens. commit writes synchronously, so the stored status is current before any broadcast
    	// that follows.
    	SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1),
    			Context.MODE_PRIVATE);
    	
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
        	
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
    	}
    	
    	
    	
    }
    
    /**
     * Always carries the current status. The filename and playlist id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
    	Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name()); 
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME,  filename);
        if (playlistID != null) localIntent.putExtra(EXTRA_PLAYLIST_ID,  playlistID);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1),
    			Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so callers need only a Context
	 * and no running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds a load request with the max age set to 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio455245_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}
}
