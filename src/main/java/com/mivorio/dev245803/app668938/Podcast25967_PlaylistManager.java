package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev245803.app668938.Playlist.PlaylistExpander;
import com.mivorio.dev245803.app668938.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. It
 * reports results as broadcasts and writes each status change to shared preferences, so other
 * components can query the status through the static methods.
 */
public class Podcast25967_PlaylistManager extends IntentService {
	static final String ACTION_LOAD 		= 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL 		= 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND 		= 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE 		= 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.action.SAVE";
	static final String BROADCAST_LOADED 	= 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	static final String BROADCAST_NOT_LOADED = 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED 	= 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED 		= 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR 		= 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME		= 
		"com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID 	= 
		"com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID 	= 
		"com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID 	= 
		"com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS 	= 
		"com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID 		= 
		"com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS 			= 
		"com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING 	= 
		"com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Name of file where PlaylistManager saves and reads its status */
	static final String STATUS_FILENAME 			= 
		"com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager";
	/** Shared preference key containing playlist's status */ 
	static final String STATUS 		= "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Currently loaded playlist */
	private static Playlist currentPlaylist = null;
	
	/** Used for loading and saving playlist files. */
	private volatile PlaylistLoader store;
	/** Used to expand a playlist with its tracks. */
	private volatile PlaylistExpander expander;
	/** True if the PlaylistManager has been asked to cancel longer running operations */
	private volatile boolean cancelled;
	
	/**
	 * Gets the current playlist that PlaylistManager has loaded. 
	 * @return						The current playlist, or null if one has not been loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	    
	/**
	 * Static, so the playlist outlives this service instance and is shared with any later instance
	 * in the same process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Loads a saved playlist.
     *  
     * @param filename				Name of the file containing the playlist
     * @param maxAgeInMilliseconds	How long, in milliseconds, we should take advantage of the cached 
     * 								version.
     * @return						The saved playlist, or null if it's not saved or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    	Playlist playlist = null;
		store = new PlaylistLoader();

		if (store != null) {
			try {
				// Taken before reading the file, so time spent loading does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				
				// If the load is cancelled or fails without throwing, the status is left as the
				// caller set it and null is returned.
				store.load(this, filename);
				// Playlist can be cancelled while it is starting to load
				if (!store.isCancelled() && !store.hasFailed()) {
					// Have a valid savedPlaylist. See if it's too old to use and if not, create it
					long playlistAge = currentTime - store.timestamp;
					
					// A max age of 0 or less turns off the age check. A negative age (timestamp
					// later than now) counts as stale. Example: max 86400000, age 90000000 gives
					// STALE.
					if ((maxAgeInMilliseconds <= 0) 
							|| ((playlistAge >= 0) && (playlistAge <= maxAgeInMilliseconds))) {
						// Cached version is ok
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Cached version is too old to use
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// File wasn't there, just return null
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Something happened reading the file
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
	    
    /**
     * Saves a playlist to a file.
     * 
     * @param playlist	Playlist to save
     * @param filename	File to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename or empty filename is reported as ERROR_SAVING before any
		// store is created.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		
		// Replacing the field lets a cancel request in onStartCommand reach the store doing this
		// save.
		store = new PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		
		try {
	    	// Dump the playlist to the file
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Tell receivers that the playlist has been saved
			final Intent saveIntent = new Intent();
			saveIntent.setAction(BROADCAST_SAVED);
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(saveIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// Something went wrong while saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated first, so broadcastError reports this status even if the preferences
	 * cannot be obtained.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences statusPrefs = getSharedPreferences(
				STATUS_FILENAME, MODE_PRIVATE);
		if (statusPrefs == null) {
			return;
		}
		
		SharedPreferences.Editor statusEdit = statusPrefs.edit();
		if (statusEdit == null) {
			return;
		}
		
		// Write out the status to the shared preference file
		statusEdit.putString(STATUS, status.name());
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		statusEdit.commit();
	}
	
	/**
	 * Retrieves saved status information which can be last recorded state.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = context.getSharedPreferences(
				STATUS_FILENAME, MODE_PRIVATE);
		if ((statusPrefs != null) && statusPrefs.contains(STATUS)) {
			// A stored string that is not a PlaylistStatus name makes valueOf throw
			// IllegalArgumentException.
			savedStatus = PlaylistStatus.valueOf(statusPrefs.getString(STATUS, 
					PlaylistStatus.UNKNOWN.name()));
			return savedStatus;
		}
		return savedStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Broadcasts an error message
	 * @param filename Name of file for which the error applies. Can be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which operation failed and how.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
    /**
     * Playlist Manager constructor
     */
    public Podcast25967_PlaylistManager() {
        super("Podcast25967_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// onHandleIntent is still busy. stopSelf leads to IntentService.onDestroy, which quits the
    	// worker queue and drops intents still waiting.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
            	store.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
            // Stops the service
            stopSelf();
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// A store is left running when status is SAVING, so a file write in progress is not
    	// cancelled here.
    	if ((status != PlaylistStatus.SAVING) && (store != null) && 
    			(store.isRunning() || store.isPending())) {
    		store.state = PlaylistLoader.LoadState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
	    final String action = intent.getAction();
	    	    	    
		if (ACTION_LOAD.equals(action)) {
			// Written first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Without the extra, a cached playlist is used for up to 86400000 ms, which is 24
		    // hours.
		    final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
		    		86400000L);
		    Playlist _playlist = null;

		    if ((filename == null) || "".equals(filename)) {
		    	// Filename is required
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    	broadcastError(filename, null);
		    } else {
			    _playlist = loadPlaylist(filename, maxAgeMilliseconds);
			    
			    // Cancel flags are checked after loading, so a cancel arriving mid-load wins over
			    // a loaded result.
			    if (cancelled || ((store != null) && store.isCancelled()) 
			    		|| ((expander != null) && expander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    	} else if (_playlist != null) {
			    	if (_playlist != null) {
			    		// Tell receivers that the playlist has been loaded
			    		final Intent loadIntent = new Intent();
			    		loadIntent.setAction(BROADCAST_LOADED);
			    		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Set before broadcasting, so receivers calling getCurrentPlaylist get the
				    	// new playlist.
				    	currentPlaylist = _playlist;
			    		loadIntent.putExtra(EXTRA_FILENAME, filename);
			    		sendBroadcast(loadIntent);
			    	}
			    } else {
			    	// Tell receivers that the playlist has NOT been loaded
			    	final Intent noPlaylistIntent = new Intent();
			    	noPlaylistIntent.setAction(BROADCAST_NOT_LOADED);
			    	noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example NOT_FOUND,
					// STALE or ERROR_LOADING.
					noPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
					noPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(noPlaylistIntent);
			    }
		    }
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist _playlist = null;
			
			setStatus(PlaylistStatus.EXPANDING);
	    	
	    	// We should only ever expand a playlist we've loaded
	    	_playlist = currentPlaylist;	
	    	
		    // Expanding needs a playlist already loaded. Without one, the error broadcast carries
		    // no playlist id.
		    if (_playlist != null) {
		    	// Kept so error broadcasts after expanding can still name the playlist.
		    	final String _playlistId = _playlist.id;
		    	// A missing extra gives 0, which is not a valid resource id, so getStringArray
		    	// throws Resources.NotFoundException.
		    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
			    // A null filename still turns saving on. savePlaylist then rejects it and
			    // broadcasts ERROR_SAVING.
			    final boolean saveAfterExpanding = !"".equals(saveAsFilename) && 
			    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    // The result of expanding; stays null if expanding did not happen
			    Playlist expandedPlaylist = null;
		    	if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, _playlist.id);
		    	} else if (_playlist != null) {
		    		final Resources res = getResources();
		    		if (res != null) {
		    			String[] files = null;
		    			String[] titles = null;
		    			String[] descriptions = null;
		    			String[] trackTypeStrings = null;
		    			
		    			// Get all of our lists
	    				expander = new PlaylistExpander(_playlist.id, _playlist.title);
	    				if (expander != null) {
	    					files = res.getStringArray(filesResId);
	    					titles = res.getStringArray(titlesResId);
			    			descriptions = res.getStringArray(descriptionsResId);
			    			trackTypeStrings = res.getStringArray(trackTypesResId);
			    			expandedPlaylist = expander.expand(files, titles, 
					    			descriptions, trackTypeStrings).build();
	    				}
		    		}
		    	}
			    // Cancellation is checked before the result, so an expansion cancelled midway is
			    // reported as CANCELLED_EXPANDING and not stored.
			    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
			    	// Already reported before expanding
			    } else if ((expander != null) && expander.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, _playlistId);
			    } else if (expandedPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
			    	if (expandedPlaylist != null) {
			    		// Tell receivers that the playlist has been expanded
			    		final Intent expandedIntent = new Intent();
			    		expandedIntent.setAction(BROADCAST_EXPANDED);
			    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Set before broadcasting, so receivers see the expanded playlist.
			    		currentPlaylist = expandedPlaylist;
			    		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    		sendBroadcast(expandedIntent);
			    	}
			    	// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
			    	// SAVED or ERROR_SAVING.
			    	if (saveAfterExpanding) {
					    savePlaylist(expandedPlaylist, saveAsFilename);
			    	}
			    } else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, _playlistId);
			    }
		    } else {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
		    }
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the static current playlist; if none is loaded, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Save whatever playlist we currently have
			savePlaylist(getCurrentPlaylist(), filename);
	    } else if (ACTION_CANCEL.equals(action)) {
	    	// Nothing to do here. This is a no-op in onHandleIntent.
	    	// The actual cancelling is done in onStartCommand
	    }
	}
}
