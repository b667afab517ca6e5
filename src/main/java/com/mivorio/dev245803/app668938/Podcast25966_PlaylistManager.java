/*
 * Runs playlist work as an IntentService: LOAD reads a saved playlist file, EXPAND builds a fuller
 * playlist from string-array resources, and SAVE writes the current playlist back to a file.
 * Intents are handled one at a time on the service's worker thread. Results go out as broadcasts,
 * and each step also records a PlaylistStatus in private shared preferences, so other components
 * can poll it through readStatus and the is* helpers. EXPAND and SAVE both work on the static
 * currentPlaylist, so a successful LOAD or a setCurrentPlaylist call has to come first. A CANCEL
 * intent is acted on in onStartCommand, which flags the loader or expander that is currently
 * running.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25966_PlaylistManager extends IntentService {

	private static final String SHARED_PREFS = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.action.CANCEL";
	private static final String BC_ERROR_ACTION = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.ERROR";
	private static final String BC_PLAYLIST_LOADED_ACTION = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BC_PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_PLAYLIST_SAVED_ACTION = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BC_PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS";
	/**
	 * Static, so it outlives any single service instance. It is replaced only after a successful
	 * load or expand, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These fields are written on the worker thread and read or changed from onStartCommand and
	 * onDestroy on the main thread, so volatile makes each write visible to the other thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set once by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * on the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;


	public Podcast25966_PlaylistManager() {
		super("Podcast25966_PlaylistManager");
	}
	
	/**
	 * Returns null on every outcome except a fresh load. In that case the caller reads the reason
	 * from status: STALE, NOT_FOUND, ERROR_LOADING, or the unchanged LOADING after a cancelled or
	 * failed load.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load() runs, so a slow load does not add to the
				// measured age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFileName);
				// The status is left alone here, so it stays at the LOADING value set by
				// onHandleIntent; the caller then tells cancellation apart from failure.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Don't change status - we were cancelled externally
				} 
				else {
					final long age = now - playlistFile.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A negative age means
					// the file's timestamp lies in the future, and that also counts as stale. For
					// example, with the one-day default of 86,400,000 ms, a file saved 25 hours
					// earlier has an age of 90,000,000, so it is STALE and no playlist is built.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last status written by any instance, and falls back to UNKNOWN if none was stored.
	 * Enum valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * The status goes to SAVING and then to either SAVED with a saved broadcast, or ERROR_SAVING
	 * with an error broadcast. A null playlist, a null filename or an empty filename fails at
	 * once, without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} 
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the given playlist and handles serialising it. It is
			// assigned to the shared field, so onDestroy and CANCEL act on this instance.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent saved = new Intent()
						.setAction(BC_PLAYLIST_SAVED_ACTION)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA_FILENAME, playlistFileName);
					sendBroadcast(saved);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus() from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
	/**
	 * The broadcast carries the current status field, so callers must set the status before
	 * calling this. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent error = new Intent()
			.setAction(BC_ERROR_ACTION)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only while the status is not SAVING, so a save in
		// progress is left to finish. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) { 
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					// Cancellation is signalled by setting the loader's state field directly. The
					// loader is expected to check that field while it runs.
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given, the maximum age defaults to one day: 60 × 60 × 24 × 1000 =
				// 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
				Playlist loadedPlaylist = null;
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
					// Cancellation is checked before the result is examined, so a playlist that
					// was loaded but cancelled is still reported as CANCELLED_LOADING and is not
					// published.
					if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else if (loadedPlaylist != null) {
						// We have a playlist already so broadcast that it has been loaded
						if (loadedPlaylist != null) {
							final Intent loaded = new Intent()
								.setAction(BC_PLAYLIST_LOADED_ACTION)
								.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							loaded.putExtra(EXTRA_FILENAME, playlistFileName);
							sendBroadcast(loaded);
						}
					}
					else {
						// Reached on STALE, NOT_FOUND and ERROR_LOADING, and also on a loader
						// failure that was not a cancellation. The status extra tells receivers
						// which case occurred.
						final Intent loaded = new Intent()
								.setAction(BC_PLAYLIST_NOT_LOADED_ACTION)
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra(EXTRA_STATUS, status.name())
								.putExtra(EXTRA_FILENAME, playlistFileName);
							sendBroadcast(loaded);
					}
				}
				else {
					// ERROR: Empty filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String playlistFileName;
				final boolean saveAfterExpanding;
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Reads the same key as EXTRA_FILENAME.
					playlistFileName = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
					// A missing filename extra comes back as null and passes the empty-string
					// test. If saving was requested, savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // Only true if intent passes value true AND we have a filename to save to
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts with the current playlist's id and title, and
							// the lines below copy over the other playlist-level fields.
							playlistExpander = new Playlist.PlaylistExpander(playlist
								.id, playlist
								.title);
							if (playlistExpander != null) {
								// Each resource id defaults to 0 when its extra is absent, and
								// getStringArray cannot resolve id 0.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The early cancellation branch has already sent its error broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above
					}
					else if (playlistExpander==null || !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// We have an expanded playlist, so broadcast that it has been expanded
							if (expandedPlaylist != null) {
								final Intent loaded = new Intent()
									.setAction(BC_PLAYLIST_EXPANDED_ACTION)
									.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces currentPlaylist before the
								// broadcast, so a receiver that calls getCurrentPlaylist sees the
								// new one.
								currentPlaylist = expandedPlaylist;
								loaded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(loaded);
							}
							// Saving runs after the expanded broadcast has been sent, so receivers
							// get PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, playlistFileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// ERROR: Playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or no filename.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	

	/**
	 * Override onStartCommand to cancel ourselves
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, while a long load or expand
		// may still be running on the worker thread. That is what lets a cancel interrupt the
		// work. The cancel intent is still handed to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
