/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is fresh enough, EXPAND builds a full playlist from the current one plus four
 * string-array resources and can then save it, and SAVE writes the current playlist to a file. The
 * playlist in use lives in one static field that the handlers and the static accessors share. Each
 * step records its progress through setStatus in a private SharedPreferences entry, so the static
 * helpers can read it from any context, and each outcome goes out as a broadcast with filename,
 * status or playlist-id extras. CANCEL is caught in onStartCommand, which runs on the main thread,
 * so it can flag a loader or expander while onHandleIntent is still busy.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25969_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service; a successful LOAD or EXPAND replaces it, and SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	public Podcast25969_PlaylistManager() {
		super("Podcast25969_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the stored
	 * timestamp is within maxAge; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or still LOADING if the loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		
		if (null != storage) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				final long now = System.currentTimeMillis();
				
				storage.load(this, fileName);
				
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long age = now - storage.timestamp;
					
					// maxAge of zero or less turns the check off, and a timestamp in the future
					// (negative age) counts as stale; e.g. maxAge 86400000 with a file saved
					// 7200000 ms earlier is fresh.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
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
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager", MODE_PRIVATE);

		if (null != sp && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty name; success sets SAVED, sends PLAYLIST_SAVED and
	 * returns early, while bad input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistLoader(playlist);
			
			if (null == storage) {
				return;
			}
			
			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", fileName);
				
				sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager", MODE_PRIVATE);

		if (null != sp) {
			SharedPreferences.Editor edit = sp.edit();
			
			if (null != edit) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS", status.name());
		
		if (null != fileName) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (null != id) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save that is under way is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != storage && (storage.isRunning() || storage.isPending())) {
				// Stop a load that is still in progress
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms, i.e. 24 hours.
				final long maxAge = intent.getLongExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (null != fileName && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);				
					}
					else if (null != playlist) {
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", fileName);
							
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// A null result without cancellation is reported with the status that
						// explains it, such as STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS", status.name());
						
						broadcastIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", fileName);
						
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);				
				}
			}
			else if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist collapsedPlaylist = Podcast25969_PlaylistManager.currentPlaylist;
				
				if (null != collapsedPlaylist) {
					final String id = collapsedPlaylist.id;
				
					// All four ids default to 0, which is not a valid resource id; getStringArray
					// then throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String autoSavePlaylistName = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
					// A null name passes the empty-string test; savePlaylist later rejects it and
					// reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(autoSavePlaylistName) && intent.getBooleanExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before expansion began ends the request without
					// touching resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					}
					else if (null != collapsedPlaylist) {
						Resources res = getResources();
						
						if (null != res) {
							expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.folder);
							
							if (null != expander) {
								String[] names = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The collapsed playlist's metadata is copied onto the expander
								// before build, so the expanded playlist can carry it.
								expander.language = collapsedPlaylist.language;
								expander.author = collapsedPlaylist.author;
								expander.description = collapsedPlaylist.description;
								expander.link = collapsedPlaylist.link;
								
								playlist = expander.expand(names, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation during expansion takes precedence over a playlist that expand
					// may still have built.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Signal the successful expansion with a broadcast
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							sendBroadcast(broadcastIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, so listeners see the
						// expansion first and then PLAYLIST_SAVED or an error, with the status
						// moving EXPANDED, SAVING, SAVED.
						if (savePlaylist) {
							savePlaylist(playlist, autoSavePlaylistName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist ends in ERROR_SAVING with an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.action.CANCEL".equals(action)) {
				// This action will be handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while a worker task is running. The cancelled flag stays set for the rest of this instance,
	 * so a later LOAD or EXPAND handled by it is reported as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
		
			if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (null != storage) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (null != expander) {
					expander.cancel();
				}
				
				// CANCEL still goes on to super.onStartCommand and is queued, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
