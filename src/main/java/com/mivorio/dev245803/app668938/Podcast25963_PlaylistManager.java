/*
 * Handles playlist load, expand and save requests as intents, run one at a time on IntentService's
 * worker thread, and reports each outcome by broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when older than a maximum age, and stores the result in the
 * static currentPlaylist. An expand builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and can go on to save it; a save writes currentPlaylist back through a
 * new loader. Every status change goes through setStatus, which keeps the volatile field and also
 * commits it to shared preferences, so the static readStatus helpers can check progress from any
 * ContextWrapper. A cancel intent is caught in onStartCommand before it is queued; it sets the
 * cancelled flag and stops any loader or expander already in progress.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: load, expand and save intents run one at a time on a worker thread. Each status
 * change is also written to shared preferences, so readStatus can read it without a service
 * instance.
 */
public class Podcast25963_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a service instance. It is set by a successful load or expand and read
	 * by expand and save, so those act on whatever the last load or expand produced, and on null
	 * until then.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save; volatile because the cancel path in onStartCommand
	 * reaches it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a cancel intent and not cleared anywhere in this class. Once it is set,
	 * a load on this instance reports CANCELLED_LOADING and an expand returns before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Name of the preferences file that holds the persisted status; setStatus and readStatus must
	 * use the same name.
	 */
	public static final String PLAYLIST_PREFERENCES = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager";
	
	private static final String PLAYLIST_STATUS = "STATUS";

	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When the extra is absent, a load uses one day; a value of zero or less turns off the age
	 * check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent by broadcastError for each failed or cancelled outcome, with the status name and, when
	 * known, the filename or playlist id.
	 */
	static final String BROADCAST_ERROR = "com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.ERROR";
	
	public Podcast25963_PlaylistManager() {
		super("Podcast25963_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

	}
	
	/**
	 * Asks a loader or expander that is still in progress to stop when the service is torn down.
	 * The loader is left alone while status is SAVING, so a save in progress runs to the end.
	 */
	@Override
	public void onDestroy() {
		// saving is never cancelled
		if (status != PlaylistStatus.SAVING) {
			// try to let the background threads stop/terminate gracefully...
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			// try to let the background thread stop/terminate gracefully...
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works without a running service, and gives
	 * UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				Podcast25963_PlaylistManager.PLAYLIST_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent is busy with an earlier intent. The cancel intent is still passed on to
	 * IntentService, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id asks Android to stop the service even if later starts
				// are pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);

					// Any of these counts as cancelled. A loader that load() left cancelled is
					// reported as CANCELLED_LOADING, not NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published only on success, so a failed or
								// cancelled load leaves the previous currentPlaylist in place for
								// a later expand or save.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, for example STALE,
							// NOT_FOUND or ERROR_LOADING. It is still LOADING when load() marked
							// the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing resource id defaults to 0, which getStringArray cannot resolve, so
					// all four ids are expected on an expand intent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving after the expand needs the flag to be set and a filename that is not
					// empty. A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before the expand began skips building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expand runs, so a cancel from
								// onStartCommand or onDestroy can reach it while it works.
								expander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									// The expander was given the source playlist's id and title,
									// and the result of expand is built into the new Playlist.
									expandedPlaylist = expander.expand(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancel seen during the expand takes priority over any result, so a
					// playlist built while cancelled is not published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source playlist, so a later save intent writes the
							// expanded one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// Runs on the same worker thread, so the status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING before the next queued intent
						// starts.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this point; with no playlist or no
				// filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}

	}

	/**
	 * Returns a playlist only when the file loads and is fresh; every other outcome returns null
	 * and leaves the reason in status, except a failed or cancelled loader, which leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename,
			final long maxAgeMilliseconds) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so the file's age is measured from when loading
				// began.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filename);
				// load() can leave the loader failed or cancelled; then result stays null and the
				// status is left unchanged here.
				if (loader.hasFailed() || loader.isCancelled()) {
					// Error; just fall through without doing anything
				} else {
					// Example: with a max age of 86,400,000, a timestamp 90,000,000 ms old gives
					// STALE. A negative age, meaning a timestamp in the future, also counts as
					// stale.
					long age = currentTime - loader.timestamp;
					boolean fileStale = (maxAgeMilliseconds > 0)
							&& (age < 0 || age > maxAgeMilliseconds);
					if (fileStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Wraps the playlist in a new loader to write it. On success it broadcasts SAVED and returns
	 * early; invalid input or an IOException falls through to the shared error report at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Error; just fall through without doing anything
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field; because status is already SAVING, onDestroy will not
			// cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field, then persists the name with commit, which writes synchronously.
	 * readStatus therefore sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences(
				Podcast25963_PlaylistManager.PLAYLIST_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_STATUS, playlistStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Takes the error reason from the current status field, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts in both combined checks. During an expand that saves, both return true
	 * while expanding, and only isSavingOrExpanding stays true through SAVING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

}
