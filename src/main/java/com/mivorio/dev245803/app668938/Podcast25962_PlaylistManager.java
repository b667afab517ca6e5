/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a fuller playlist from string-array resources, and
 * SAVE writes the current playlist. CANCEL is acted on at once in onStartCommand on the main
 * thread, through volatile flags and the loader and expander objects that the worker also reads.
 * Every status change goes into SharedPreferences, so the static readStatus helpers can report
 * progress from any component. Results go out as broadcasts, and a loaded or expanded playlist
 * also becomes the static currentPlaylist.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25962_PlaylistManager extends IntentService {
	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Static and shared through getCurrentPlaylist and setCurrentPlaylist. Here it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker writes these while onStartCommand and onDestroy read or cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast25962_PlaylistManager() {
		super("Podcast25962_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is too old or throws. A cancelled or failed
	 * load sets no status, so it stays LOADING. The time is taken before the load, so load time
	 * doesn't count toward age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						long age = currentTime - playlistStore.timestamp;
						// A maxAgeMs of zero or less turns off the age check. A timestamp in the
						// future gives a negative age and counts as stale. With the default
						// one-day limit, a file saved 25 hours earlier gives age 90,000,000 ms,
						// which is over 86,400,000, so the status is STALE.
						if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistStore.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static so callers outside the service can read the last saved status. A stored name that
	 * matches no constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS_PREFERENCE))) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCE, status.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, null or empty filename, or IOException ends in ERROR_SAVING and an error
	 * broadcast. Success broadcasts the filename and returns before that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored copy in step. commit writes at once, so a receiver of the
	 * broadcast sent next can already read the new status through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current field, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		return storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		return ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		return ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is left alone while saving, so onDestroy doesn't cut off a
		// save. A running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
				// If the intent has no max age, 1000*60*60*24 ms (one day) is used.
				final long maxAgeMs = intent.getLongExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				boolean validParams = ((filename != null) && !"".equals(filename));

				if (validParams) {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);

					// A cancel from either the flag or the loader counts before a loaded result,
					// so a playlist read just as the cancel came in is dropped and currentPlaylist
					// keeps its old value.
					if ((cancelRequested) || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// Ignore and broadcast a cancelled status.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// The STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING after a failed or cancelled load.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist;

				if (unexpandedPlaylist != null) {
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					// Each extra names a string-array resource. The four arrays are read below and
					// handed to the expander together.
					int filesResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");

					boolean validFilename = !"".equals(filename);
					boolean saveOnfinish = validFilename && intent.getBooleanExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that came before expansion starts skips building the expander. The
					// extra error branch further on then stays quiet, unless an expander is left
					// from an earlier intent.
					if (cancelRequested) {
						// Ignore and broadcast a cancelled status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						expandedPlaylist = null;
					} else {
						expandedPlaylist = null;
						if (unexpandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = unexpandedPlaylist.description;
									expander.imageUrl = unexpandedPlaylist.imageUrl;
									expander.author = unexpandedPlaylist.author;
									expander.link = unexpandedPlaylist.link;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation during expand() shows up here through the expander's own state,
					// not through cancelRequested.
					if ((expander != null) && expander.isCancelled()) {
						// Ignore and broadcast a cancelled status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers first see the
						// new playlist id and then a SAVED or error broadcast.
						if (saveOnfinish) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelRequested || (expander != null)) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					// Error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Status is set before the arguments are checked, so invalid arguments still move
				// it from SAVING to ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation requests are handled here rather than in the work queue.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while the worker may be in the middle of a load or
				// expand. The flag and the cancelled states are read by the checks in
				// onHandleIntent.
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here. onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

}
