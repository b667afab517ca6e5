/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from resource string arrays, and saving it. Each step records a status name in
 * private shared preferences, and each outcome is sent as a broadcast intent. onHandleIntent
 * dispatches on the LOAD, EXPAND and SAVE actions, while CANCEL is caught in onStartCommand so it
 * can flag work already running. A successful LOAD or EXPAND stores its result in a static field,
 * which EXPAND and SAVE then read, so one of them, or setCurrentPlaylist, must run first.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25964_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives each service instance between intents; read by EXPAND and
	 * SAVE, replaced by a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on another thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander listExpander;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it after or before
	 * their work.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last persisted status, used for the STATUS extra of broadcasts and by
	 * onDestroy to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast25964_PlaylistManager()
	{
		super("Podcast25964_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh
	 * enough; otherwise it returns null, setting STALE, NOT_FOUND or ERROR_LOADING, or leaving the
	 * caller's LOADING status after a failed or cancelled load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMills)
	{
		Playlist result = null;
		
		fileLoader = new Playlist.PlaylistLoader();
		
		if(fileLoader != null)
		{
			try
			{
				// Taken before loading, so the time the load itself takes is not counted in the
				// age.
				long now = System.currentTimeMillis();
				
				fileLoader.load(Podcast25964_PlaylistManager.this, filename);
				
				if(!fileLoader.isCancelled() && !fileLoader.hasFailed())
				{
					long age = now - fileLoader.timestamp;
					// A max age of zero or less disables the check, and a timestamp later than now
					// counts as stale; with the default 86,400,000 ms, a file written two hours
					// ago has age 7,200,000 and is FRESH.
					if(maxAgeMills <= 0 || (age >= 0 && age <= maxAgeMills))
					{
						result = fileLoader.createPlaylist(Podcast25964_PlaylistManager.this);
						
						updateStatus(PlaylistStatus.FRESH);
					}
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the status persisted by updateStatus, so other components can poll it without a
	 * service instance; an absent key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that names no constant;
			// updateStatus only stores name(), so its values round-trip.
			result = PlaylistStatus.valueOf(statusString);
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed save sets SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if(playlist != null)
		{
			if(filename != null && !"".equals(filename))
			{
				updateStatus(PlaylistStatus.SAVING);
				
				fileLoader = new Playlist.PlaylistLoader(playlist);
				if(fileLoader != null)
				{
					try {
						fileLoader.save(Podcast25964_PlaylistManager.this, filename);
						saved = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if(saved)
		{
			updateStatus(PlaylistStatus.SAVED);
			
			// broadcast saved intent
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
		else
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			
			// broadcast error intent
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the failing status first; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String initialPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
		{
			intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(initialPlaylistId != null)
		{
			intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID", initialPlaylistId);
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * These checks read the persisted status, so a value left by an interrupted process still
	 * counts.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus currentStatus = readStatus(cw);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus currentStatus = readStatus(cw);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy()
	{
		// cancel any pending loader
		if(status != PlaylistStatus.SAVING)  // a save in progress is left to finish
		{
			if(fileLoader != null)
			{
				if(fileLoader.isPending() || fileLoader.isRunning())
				{
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		// cancel any pending expander
		if(listExpander != null)
		{
			if(listExpander.isPending() || listExpander.isRunning())
			{
				// stop expanding
				listExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.action.LOAD".equals(action))
			{
				// extract parameters from intent identifying file to load and load it
                updateStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				
				String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
				// The default 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in int arithmetic
				// before widening to long.
				long maxAgeMills = intent.getLongExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);  // defaults to 1 day
				if(filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMills);
					
					// Treats the load as cancelled if the service flag or either worker reports
					// cancellation; listExpander may remain from an earlier EXPAND on this
					// instance.
					if(!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (listExpander == null || !listExpander.isCancelled()))
					{
						if(playlist != null)
						{
							// broadcast loaded intent
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						}
						else
						{
							// broadcast not loaded intent
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader failed or was cancelled without an exception.
							resultIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// broadcast error
						broadcastError(filename, null);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					
					// broadcast error
					broadcastError(filename, null);
				}
			}
			else if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.action.EXPAND".equals(action))
			{
                updateStatus(PlaylistStatus.EXPANDING);
                
                Playlist initialPlaylist = currentPlaylist;
                if(initialPlaylist != null)
                {
					String initialPlaylistId = initialPlaylist.id;
					
					Playlist playlist = null;
					
					// The caller must pass all four array ids; the default 0 names no resource, so
					// getStringArray would throw.
					int filesResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpanding = false;
					// A missing filename is null, which passes this test, so a save can still be
					// requested and then end in ERROR_SAVING.
					if(!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// Snapshot of the flag; a CANCEL arriving during expansion is seen afterwards
					// through listExpander.isCancelled instead.
					boolean cancelledBeforeExpanding = cancelled;
					if(cancelledBeforeExpanding)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast error
						broadcastError(null, initialPlaylist.id);
					}
					else if(initialPlaylist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							listExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
							if(listExpander != null)
							{
								String[] all_files = resources.getStringArray(filesResId);
								
								String[] all_titles = resources.getStringArray(titlesResId);
								
								String[] all_descriptions = resources.getStringArray(descsResId);
								
								String[] all_types = resources.getStringArray(typesResId);
								
								listExpander.author = initialPlaylist.author;
								listExpander.imageUrl = initialPlaylist.imageUrl;
								listExpander.description = initialPlaylist.description;
								
								// The expander combines the four parallel arrays into tracks, and
								// build produces the playlist that replaces the current one.
								playlist = listExpander.expand(all_files, all_titles, all_descriptions, all_types).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expander is discarded.
					if(cancelledBeforeExpanding)
					{
						// cancellation was already reported above
					}
					else if(listExpander != null && listExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast error
						broadcastError(null, initialPlaylistId);
					}
					else if(playlist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						
						// broadcast expanded intent
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						resultIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(resultIntent);
						
						if(saveAfterExpanding)
						{
							// Saving runs only after EXPANDED is recorded and broadcast, so
							// receivers see EXPANDED, then SAVING and SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// broadcast error
						broadcastError(null, initialPlaylistId);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// broadcast error
					broadcastError(null, null);
				}
				
			}
			else if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again for valid input; with no current playlist or
				// filename the status goes straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				
				// extract parameter from intent identifying file to save and save it
				String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can flag
	 * and stop the intent running on the worker thread; the CANCEL intent is still queued by super
	 * and is ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// check intent for cancel action
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancel any pending loader
				cancelled = true;
				
				if(fileLoader != null)
				{
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				// cancel any pending expander
				if(listExpander != null)
				{
					listExpander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
