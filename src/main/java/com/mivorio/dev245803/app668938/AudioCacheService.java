/*
 * Keeps an in-memory map of audio cache items (status, downloaded flag, local file path, saved
 * playback position) and drives three helper services through broadcasts: AudioCacheSaver writes
 * the map to a file, AudioCacheLoader reads one back, and FileDownloader fetches audio files.
 * Requests come in through onStartCommand actions or, for bound clients, through the public
 * methods. Each request starts a helper service. The matching inner receiver, registered in
 * onCreate, then handles the result, updates state and re-broadcasts an AudioCache-level event.
 * Save and load progress is tracked by the saving/loading flags and the file names in flight.
 * Switching to another cache file saves the current one first and defers the load through
 * pendingFileName.
 */
package com.mivorio.dev245803.app668938;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app668938.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSource {

	/**
	 * The three receivers are created and registered once in onCreate, then unregistered and set
	 * to null in onDestroy.
	 */
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheSaverReceiver saveReceiver;
	private AudioCacheLoaderReceiver loadReceiver;
	// name of the currently loaded cache file
	private String loadedFileName = "";
	/**
	 * Set when a save request is sent. Cleared when the saver reports saved, cancelled or error,
	 * and in onCreate and onDestroy.
	 */
	private boolean saving;
	/**
	 * Set when a load request is sent. Cleared when the loader reports loaded, cancelled or error,
	 * and in onCreate and onDestroy.
	 */
	private boolean loading;
	// name of the file currently being saved
	private String saveFileName;
	// name of the file currently being loaded
	private String loadFileName;
	// name of file to be loaded
	private String pendingFileName = "";
	/**
	 * The current cache. It is replaced wholesale by the map carried in a LOADED broadcast and set
	 * to null in onDestroy, after which every forwarding method returns its fallback value.
	 */
	private CacheSource store = new AudioCacheMap();
	/**
	 * External listener, notified after each STATUS_CHANGE broadcast has been sent.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();

	/**
	 * Handles AudioCacheSaver results. Every outcome ends the current save and then starts any
	 * load that setItem deferred, so a file switch completes even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");

				// Only the save this service last started counts. A missing extra or the name of a
				// superseded save is ignored and leaves saving unchanged.
				if (fileName != null && fileName.equals(saveFileName)) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);

					saving = false;
					saveFileName = "";
					// Starts the load queued by setItem. pendingFileName is emptied afterwards so
					// the same file is not requested again.
					if (pendingFileName != null && pendingFileName.length() > 0) {

						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");

				if (fileName != null && fileName.equals(saveFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					saveFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {

						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");

				if (fileName != null && fileName.equals(saveFileName)) {
					// broadcastError sends an empty FILE extra, so listeners of this error do not
					// learn which file failed.
					broadcastError();
					saving = false;
					saveFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {

						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Only a LOADED broadcast changes the cache; cancelled and
	 * error leave store and loadedFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				
				if (fileName != null && fileName.equals(loadFileName)) {
					// Records which file onDestroy and setItem will later save back to.
					loadedFileName = fileName;
					
					// The loaded map replaces the store entirely. The previous store's listener is
					// not carried over, which is why a new one is attached just below.
					store = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                    	pendingFileName = "";
                    }
                    // Same forwarding as in onCreate: a status change in the new map is broadcast
                    // as STATUS_CHANGE, then passed to the external listener.
                    store.setListener(new CacheListener(){

						@Override
						public final void onStatusChanged(String fileName, CacheState state) {
							broadcastStatus(fileName, state);
							
							if (listener != null) {
								listener.onStatusChanged(fileName, state);
							}
						}});
                    
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					loading = false;
					loadFileName = "";
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");

				if (fileName != null && fileName.equals(loadFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadFileName = "";
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");

				if (fileName != null && fileName.equals(loadFileName)) {
					broadcastError();
					loading = false;
					loadFileName = "";
				}
			}
		}
	}

	/**
	 * Relays FileDownloader events. Items are keyed by the source URI in FROM_URI, and events for
	 * URIs the store does not contain are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0 && store.contains(fileName)) {
					
					String path = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.TO_PATH");

					// DOWNLOADING is re-broadcast with the same FROM_URI and TO_PATH the
					// downloader sent.
					store.setStatus(fileName, CacheState.DOWNLOADING);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", fileName);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.TO_PATH", path);
					sendBroadcast(broadcastIntent);

				}
			}
			if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0 && store.contains(fileName)) {

					String path = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.TO_PATH");
					
					// The downloaded flag is set before the status, so anything reacting to the
					// DOWNLOADED status already finds the item marked as downloaded.
					store.setDownloaded(fileName, true);
					store.setStatus(fileName, CacheState.DOWNLOADED);
					
					// The AUTOPLAY flag passes through unchanged from the download request to this
					// re-broadcast, defaulting to false.
					boolean autoplay = intent
							.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", fileName);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.TO_PATH", path);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);

				}
			} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0  && store.contains(fileName)) {

					// Only the item status changes here. No AudioCache CANCELLED broadcast is
					// sent, unlike for save and load cancellation.
					store.setStatus(fileName, CacheState.CANCELLED);
				}
			} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0  && store.contains(fileName)) {
					store.setStatus(fileName, CacheState.ERROR);
					// The URI goes out in FROM_URI and the message, if any, in ERROR_MESSAGE, as
					// the screens read them.
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", fileName);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE", errorMessage);
					sendBroadcast(broadcastIntent);
				}
			}
		}
	}

	/**
	 * Hands the whole map to AudioCacheSaver as a parcelable extra, so store must be an
	 * AudioCacheMap. A request for the name already being saved is skipped. A different name
	 * replaces saveFileName, and results for the earlier save are then ignored by the save
	 * receiver.
	 */
	final void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && store != null && !fileName.equals(saveFileName)) {
			
			Intent intent = new Intent(AudioCacheService.this,
					AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.AUDIO_CACHE", (AudioCacheMap)store);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", fileName);

			saving = true;
			saveFileName = fileName;

			startService(intent);
		}
	}

	/**
	 * Asks AudioCacheLoader for the file. The map itself arrives later in the LOADED broadcast,
	 * not here. A repeated request for the file already loading is skipped, and nothing happens
	 * once store is null.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && store != null && !fileName.equals(loadFileName)) {
			
			Intent intent = new Intent(AudioCacheService.this,
					AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", fileName);
			
			loading = true;
			loadFileName = fileName;

			startService(intent);
			
			// done with this now
            if (fileName.equals(pendingFileName)) {
            	pendingFileName = "";
            }
		}
	}

	/**
	 * Sends the status as the enum constant's name under the FILE extra key, which differs from
	 * the FILENAME key used by the other broadcasts.
	 */
	final void broadcastStatus(String fileName, CacheState status) {

		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app668938.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev245803.app668938.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {

		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app668938.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * START and SET_ITEM only make sure the service is running; starting it runs onCreate, which
	 * registers the receivers. START_NOT_STICKY means the system does not recreate the service
	 * after killing it unless a new start request arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		final String action = intent.getAction();
		if ("com.mivorio.dev245803.app668938.AudioCache.action.START".equals(action)) {
			// nothing to do
		} else if ("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
			// Without a FILENAME extra, SAVE_CACHE and LOAD_CACHE both fall back to the same
			// default cache file name.
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mivorio.dev245803.app668938_cache.dat";
			}
			saveCache(fileName);
		} else if ("com.mivorio.dev245803.app668938.AudioCache.action.LOAD_CACHE".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mivorio.dev245803.app668938_cache.dat";
			}
			loadCache(fileName);
		} else if ("com.mivorio.dev245803.app668938.AudioCache.action.SET_ITEM".equals(action)) {
			// nothing to do
		} else if ("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD".equals(action)) {
			// The OVERWRITE and AUTOPLAY extras default to false.
			download(intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false));
		} else if ("com.mivorio.dev245803.app668938.AudioCache.action.DELETE".equals(action)) {
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance through the binder and call its public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * The field initializer already creates a map. The EMPTY check also replaces the shared empty
	 * instance, so listeners and writes never go to it.
	 */
	@Override
	public void onCreate() {

		if (store == null || store == AudioCacheMap.EMPTY) {
			store = new AudioCacheMap();
		}
		store.setListener(new CacheListener(){

			@Override
			public final void onStatusChanged(String fileName, CacheState state) {
				broadcastStatus(fileName, state);
				
				if (listener != null) {
					listener.onStatusChanged(fileName, state);
				}
			}});
		
		// Broadcast receivers
		if (downloadReceiver == null) {
			
			// One filter covers all four downloader actions. The DEFAULT category matches the
			// category that every broadcast in this service adds.
			IntentFilter downloadFilter = new IntentFilter(
					"com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerLocalReceiver(downloadReceiver, downloadFilter);
			}
		}

		if (saveReceiver == null) {
			
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app668938.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			saveReceiver = new AudioCacheSaverReceiver();
			if (saveReceiver != null) {
				registerLocalReceiver(saveReceiver, filter);
				
				saving = false;
				saveFileName = "";
			}
		}
		
		if (loadReceiver == null) {
			
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app668938.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			loadReceiver = new AudioCacheLoaderReceiver();
			if (loadReceiver != null) {
				registerLocalReceiver(loadReceiver, filter);
				
				loading = false;
				loadFileName = "";
			}
		}
	}

	/**
	 * On Android 13 and later, the receiver is registered as not exported, so broadcasts from
	 * other apps do not reach it. Older versions use the plain overload.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are removed first and the state reset. The final save then starts after the save
	 * receiver is gone, so this service does not relay its outcome.
	 */
	@Override
	public void onDestroy() {

		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (saveReceiver != null) {
			unregisterReceiver(saveReceiver);
			saveReceiver = null;
			saving = false;
			saveFileName = "";
		}
		
		if (loadReceiver != null) {
			unregisterReceiver(loadReceiver);
			loadReceiver = null;
			loading = false;
			loadFileName = "";
		}

		// save the currently loaded cache
		if (loadedFileName != null && loadedFileName.length() != 0) {
			// saveFileName was just emptied, so the duplicate guard in saveCache cannot block this
			// final save.
			saveCache(loadedFileName);
		}
		
		if (store != null) {
			store.setListener(null);
		}
		// With store null, every forwarding method returns its fallback, and saveCache, loadCache
		// and download do nothing.
		store = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	/**
	 * Sends CANCEL to FileDownloader only when the item is DOWNLOADING. A queued item or any other
	 * state is left alone.
	 */
	public final void cancelDownload(String downloadFromUri) {
		if (store != null && downloadFromUri != null && downloadFromUri.length() > 0) {
			CacheState state = store.getStatus(downloadFromUri);
	    	if (state != CacheState.QUEUED) {
	    		if (state == CacheState.DOWNLOADING) {
	    			final Intent intent = new Intent("com.mivorio.dev245803.app668938.FileDownloader.action.CANCEL", null,
	    					getApplicationContext(), FileDownloader.class);
	    			intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", downloadFromUri);
	    			startService(intent);
		    	}
	    	}
		}
	}

	/**
	 * fileName must be non-null, since length() is called on it directly. With nothing loaded, the
	 * file loads at once. With a different file loaded, say "a.dat" loaded and "b.dat" requested,
	 * pendingFileName becomes "b.dat" and "a.dat" is saved; the save receiver then loads "b.dat"
	 * on any save outcome. Asking for the loaded file clears any pending switch.
	 */
	public final void setItem(String fileName) {
		if (fileName.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(loadedFileName)) {
				pendingFileName = fileName;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}



	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;		
	}

	/**
	 * This and the other CacheSource methods below forward to store. Once store is null they do
	 * nothing or return NONE, 0, -1, false, an empty string or an empty CacheItem.
	 */
	@Override
	public final void setStatus(String fileName, CacheState state) {
		if (store != null) {
			store.setStatus(fileName, state);
		}
	}

	@Override
	public final void setErrorState(String fileName, int errorState) {
		if (store != null) {
			store.setErrorState(fileName, errorState);
		}
	}

	@Override
	public final void setErrorStateAndStatus(String fileName, int errorState, CacheState state) {
		if (store != null) {
			store.setErrorStateAndStatus(fileName, errorState, state);
		}
	}

	@Override
	public final void setDownloaded(String fileName, boolean triedToDownload) {
		if (store != null) {
			store.setDownloaded(fileName, triedToDownload);
		}
	}

	@Override
	public final void setFileName(String filename, String path) {
		if (store != null) {
			store.setFileName(filename, path);
		}
	}

	@Override
	public final CacheState getStatus(String fileName) {
		return store != null ? store.getStatus(fileName) : CacheState.NONE;
	}

	/**
	 * Returns true when the item is already on disk or a download was started, and false for an
	 * empty URI, a null store, or a disabled cache.
	 */
	public final boolean download(String downloadFileName, boolean overwrite,
			boolean autoplay) {
		
		if (store != null && downloadFileName != null && downloadFileName.length() > 0) {
			
			// A cached copy is used only if the store marks it downloaded and the file still
			// exists. If the file has gone, execution falls through and downloads it again.
			if (!overwrite && store.isDownloaded(downloadFileName)) {
	
				String outputFilename = store.getFilePath(downloadFileName);
	
				File path = new File(outputFilename);
				if (path.exists()) {
					// The item is marked READY and ALREADY_IN_CACHE carries the existing path and
					// the autoplay flag in place of a download.
					store.setStatus(downloadFileName, CacheState.READY);
							
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", downloadFileName);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.TO_PATH", outputFilename);
					broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);
	
					return true;
				}
			}
			
			if (CachePreferences.isCacheEnabled()) {
		
				// QUEUED stays until the downloader's DOWNLOADING broadcast; cancelDownload does
				// not act on items in this state.
				store.setStatus(downloadFileName, CacheState.QUEUED);
				
				// make the cache dir
				new File(store.getCacheDirectory()).mkdirs();
		
				// assign the local file name for this item
				String tempFilename = store.createFileName(downloadFileName);
				// TO_PATH below is read only after setFileName has stored the new name for this
				// item.
				store.setFileName(downloadFileName, tempFilename);
		
				Intent intent = new Intent(AudioCacheService.this,
						FileDownloader.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", downloadFileName);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.TO_PATH",
						store.getFilePath(downloadFileName));
				// Downloads ask for audio content, and a text/html response is listed as
				// unacceptable.
				intent.putExtra("com.mivorio.dev245803.app668938.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", autoplay);
				// The downloader always gets OVERWRITE false, whatever this method was called
				// with.
				intent.putExtra("com.mivorio.dev245803.app668938.extra.OVERWRITE", false);
	
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
	
				intent.putStringArrayListExtra(
						"com.mivorio.dev245803.app668938.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
		
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true once deletion is handled or started for a downloaded item, before any
	 * asynchronous delete finishes. An empty stored path also returns true with nothing done. The
	 * result of the delete arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String fileName) {
		
		if (store != null && fileName != null && fileName.length() > 0) {

			if (CachePreferences.isCacheEnabled()) {
				
				if (store.isDownloaded(fileName)) {
		        		
					final String filePath = store.getFilePath(fileName);
					if (filePath != null && filePath.length() > 0) {
		
						File fh = new File(filePath);
						if (fh.exists()) {	
							
							// The callback clears the downloaded flag and sets READY only when the
							// delete succeeded. On failure the item keeps its flags and an ERROR
							// broadcast carries a localized message with the path.
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){

								@Override
								public final void onComplete(boolean success) {

					        		if (success) {
					        			AudioCacheService.this.setDownloaded(fileName, false);
										AudioCacheService.this.setStatus(fileName, CacheState.READY);

										final Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", fileName);
										broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.TO_PATH", filePath);
										sendBroadcast(broadcastIntent);
					        		} else {
										String errorMessage = getString(R.string.unable_to_delete_file, filePath);
										
										final Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE", errorMessage);
										broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", fileName);
										sendBroadcast(broadcastIntent);
					        		}
									
								}});
							
							task.execute(new String[]{filePath});
						} else {
							// The file is already gone, so the flags are reset at once and no
							// broadcast is sent.
							store.setDownloaded(fileName, false);
							store.setStatus(fileName, CacheState.READY);
						}
					}
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public final void setPosition(String uri, int positionMs) {
		if (store != null) {
			store.setPosition(uri, positionMs);
		}
	}

	@Override
	public final void setPositionAndState(String uri, int positionMs, CacheState state) {
		if (store != null) {
			store.setPositionAndState(uri, positionMs, state);
		}
	}

	@Override
	public final int getSavedPosition(String uri) {
		return store != null ? store.getSavedPosition(uri) : 0;
	}

	@Override
	public final int getErrorState(String uri) {
		return store != null ? store.getErrorState(uri) : -1;
	}

	@Override
	public final boolean contains(String uri) {
		return store != null ? store.contains(uri) : false;
	}

	@Override
	public final boolean isDownloaded(String uri) {
		return store != null ? store.isDownloaded(uri) : false;
	}

	@Override
	public final String getFilePath(String uri) {
		return store != null ? store.getFilePath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return store != null ? store.getFileName(uri) : "";
	}

	@Override
	public final String createFileName(String uri) {
		return store != null ? store.createFileName(uri) : "";
	}

	@Override
	public final CacheItem getItem(String uri) {
		return store != null ? store.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return store != null ? store.getCacheDirectory() : "";
	}

}
