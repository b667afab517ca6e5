/*
 * Shows one episode from a podcast playlist and runs its playback and offline caching through two
 * bound services, AudioService and AudioCacheService. onStart fetches the playlist from
 * Podcast25965_PlaylistManager, fills the views for the chosen track, binds both services and
 * registers three broadcast receivers. onStop saves the cache file, unbinds both services and
 * unregisters every receiver. Buttons, the options menu and the context menu turn user actions
 * into direct service calls or PLAY, PAUSE, STOP, DOWNLOAD and DELETE intents. Broadcasts from the
 * services update the seek bar, time texts, status line, play/pause buttons and menu items. All of
 * these paths share the playlist, trackIndex and the two service references, and the service
 * references are null whenever their service is not bound.
 */
package com.mivorio.dev245803.app668938;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app668938.AudioService.PlaybackState;

import java.util.Date;

public class Podcast25965_Episode extends MivorioActivity {
	/**
	 * Package-private. onCreate fills it from ActivityIds on first creation, and in the shown code
	 * it is read only in loadTrack, to build an activity name.
	 */
	int podcastId = -1; // -1 indicates podcastId has not been initialized
	/**
	 * Zero-based position of the shown item in playlist. It survives recreation through the
	 * "Track" key written in onSaveInstanceState. It is compared with
	 * audioService.currentTrackIndex to decide whether the service is on the episode this page
	 * shows.
	 */
	private int trackIndex = -1; // Index of track in list
	/**
	 * Can end up being the same object the audio service holds. When the service's playlist
	 * isSameAs this one, onServiceConnected replaces this reference with the service's, so both
	 * then share its current index and playback state.
	 */
	private Playlist playlist = null; // Playlist containing track
	/**
	 * Read only in onCreateOptionsMenu. While it is false, the share item is removed from the menu
	 * before it is shown.
	 */
	private boolean shareEnabled = false; // True if share button available

	/**
	 * Used by the play button and context item 15, and replaced in onStart by the user's default
	 * from PodcastPreferences. In playTrack, STREAM lets an uncached remote track play over the
	 * network, while any other mode queues it for download instead.
	 */
	private PlayMode playMode = PlayMode.STREAM;

    // Menu Items
    private MenuItem gotoTrackItem;
	/**
	 * These references are captured in onCreateOptionsMenu and stay null until the menu is first
	 * built, so every update method checks them before changing visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Views
	private ProgressBar downloadProgress = null;
	/**
	 * Fetched lazily through getSeekBar or syncWithService and cleared in onStop. Its max and
	 * progress are in milliseconds, the same unit as the positions reported by audioService and
	 * stored in the cache.
	 */
	private SeekBar seekBar = null;
	private TextView currentTimeText = null;
	private TextView totalTimeText = null;
	/**
	 * Single status line shared by cache states, buffering, download progress, deletion and error
	 * text. The most recent write wins, and showCacheStatus blanks it for STOPPED and READY.
	 */
	private TextView statusText = null;

	// Play, Pause buttons
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	/**
	 * Container whose click listener updatePlayButtons switches between the play and pause
	 * listeners. A tap anywhere on it therefore does the action of whichever button is visible.
	 */
	private View buttonsLayout = null;

	// Audio service
	private boolean audioBound = false;
	/**
	 * Set before bindService is called so that onStart does not issue a second bind while a
	 * connection is still pending. onStop clears it together with audioBound after unbinding.
	 */
	private boolean audioBindRequested = false;
	/**
	 * Non-null only from onServiceConnected until either onServiceDisconnected or onStop. Almost
	 * every method checks it before use for this reason.
	 */
	private AudioService audioService = null;
	/**
	 * Created and registered in onStart, then unregistered and set back to null in onStop, so each
	 * start registers it exactly once.
	 */
	private AudioServiceReceiver audioReceiver;

	// Audio cache service
	private boolean cacheBound = false;
	/**
	 * Same guard as audioBindRequested, applied to the cache service binding.
	 */
	private boolean cacheBindRequested = false;
	private AudioCacheService cacheService = null;
	private AudioCacheServiceReceiver cacheReceiver;

	// Download receiver
	private FileDownloaderReceiver downloadReceiver;

	// Handler for posting tasks
	private final Handler handler;

	/**
	 * Gates the download, cancel and delete entries in onPrepareOptionsMenu and the two download
	 * entries of the context menu. It starts false, and this class never assigns it.
	 */
	private static boolean offlineEnabled = false;


	/**
	 * One static instance shared by all instances of this activity. isParentReachable asks it
	 * whether the parent can be reached, passing "material".
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Constructor
	 */
	public Podcast25965_Episode() {
		// A no-argument Handler binds to the looper of the constructing thread, which is the main
		// thread for an activity. The delayed runnable posted from the DELETED broadcast therefore
		// touches views on the UI thread.
		handler = new Handler();
	}

	/**
	 * Look up the SeekBar if it has not been found yet.
	 * @return the SeekBar reference.
	 */
	private SeekBar getSeekBar() {
		// The result is cached after the first successful lookup. onStop clears the field, so the
		// next call after a restart looks the view up again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Get the cached state of the file, or the default if not found
	 * @param file the url for the file
	 * @param deflt the state of the file if no existing state
	 * @return cached state if it exists; default state otherwise
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState deflt) {
		// Example: if the cache reports NONE for the file, or the cache service is not bound, a
		// caller passing PLAYING gets PLAYING back. If the cache reports DOWNLOADED, DOWNLOADED is
		// returned regardless of the default.
		CacheItem.CacheState state;
		if (cacheService != null) {
			state = cacheService.getStatus(file);
		}
		else {
			state = CacheItem.CacheState.NONE;
		}
		if (state == CacheItem.CacheState.NONE) {
			state = deflt;
		}
		return state;
	}

	/**
	 * Tint to apply to the controls and texts
	 */
	private int tintColor = 0xdfffffff; // Translucent white by default
	/**
	 * Start the AudioService from this Activity (for play or pause), binding if necessary
	 * to access service methods.
	 * @param intent Intent to start the service
	 */
	private void startAudioService(Intent intent) {
		// Start the service
		startService(intent);
		// startService comes first so the service stays started after this activity unbinds in
		// onStop. The bind then gives direct method access. When a bind is still needed, the
		// display is synced later in onServiceConnected; when already bound, it is synced right
		// away.
		if (!audioBound) {
			// Bind to the service
			audioBindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running. The flag set just before
			// stops onStart from binding a second time.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// Sync with the existing service
			syncWithService();
		}
	}
	/**
	 * Show the status of a track
	 * @param state the state to show
	 */
	private void showCacheStatus(CacheItem.CacheState state) {
		// STOPPED and READY clear the line instead of showing a label. Every other state shows the
		// text its own getLabel returns.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}
	/**
	 * Play the current item
	 */
	private void playTrack(PlayMode mode) {
		// Local or bundled tracks play directly. A track that can't play is skipped. A cached
		// remote track plays from the cache. An uncached remote track streams in STREAM mode; in
		// any other mode it is queued for download.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Load the playlist in the audio service
			if (audioService != null) {
				// These calls happen only when the service is already bound. Otherwise the bind
				// started by startAudioService leads to onServiceConnected, which loads this
				// playlist into the service there.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			// Select the current track from the playlist
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				// Local files and assets need no cache lookup, so they go straight to a PLAY
				// intent carrying the track index, player type 2 and the current seek position.
				if (currentItem.isLocalFile() || currentItem.isAsset()) {
					// Local track; play it directly
					Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
					// Make sure the cache service has the correct seek position
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setPosition(currentItem.uri, seekTo);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);

					startAudioService(intent);
				}
				else if (currentItem.isUnsupported()) {

					// Track can't be played; don't play it
				}
				else if (currentItem.isRemote()){
					// Remote track
					if (cacheService != null) {
						// A remote track that is already downloaded plays from the cache. The
						// label stays STREAMING only if the service is already streaming this same
						// file; otherwise it shows PLAYING.
						if (cacheService.isDownloaded(currentItem.uri)) {
							// Item has already been downloaded; begin play now
							Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
							// Make sure the cache service has the correct seek position
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
							cacheService.setPosition(currentItem.uri, seekTo);
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								showCacheStatus(CacheItem.CacheState.STREAMING);
							}
							else {
								showCacheStatus(CacheItem.CacheState.PLAYING);
							}

							startAudioService(intent);
						}
						else {
							// allow streaming if user requested it
							if (mode == PlayMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
								// Make sure the cache service has the correct seek position
                                int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
                                cacheService.setPosition(currentItem.uri, seekTo);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()) {
									showCacheStatus(CacheItem.CacheState.PLAYING);
								}
								else {
									showCacheStatus(CacheItem.CacheState.STREAMING);
								}

								startAudioService(intent);
							}
							else if (canDownload(currentItem.uri)) {
								String filePath = currentItem.uri;
								if (filePath != null && filePath.length() > 0) {
									// The seek position is stored before the download starts so
									// playback after the download can begin where the bar was.
									// Without external storage only a toast is shown.
									if (CachePreferences.isExternalStorageAvailable()) {
                                        // Make sure the cache service has the correct seek position
                                        cacheService.setPosition(currentItem.uri, getSeekPosition());
										if (!cacheService.download(filePath, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else {
						// Remote tracks cannot be handled without the cache service, so an unbound
						// cache only produces an error toast and nothing plays.
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	/**
	 * Pause the current track
	 */
	private void pausePlayback() {
		// Only pauses when the service holds this playlist and is on the shown track, so the pause
		// action on another episode leaves the playing track alone. The cache is marked PAUSED
		// before the PAUSE intent is sent.
		if (audioService != null && playlist != null && isCurrentTrackActive()) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	/**
	 * Synchronize changes with the audio service
	 */
	private void syncWithService() {
		// The seek bar is looked up again on every sync instead of through getSeekBar, so the
		// reference always matches the current layout.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlaylistPlaying = playlist != null
                    && playlist.isSameAs(audioService.getPlaylist());
			boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
			// With a prepared player on this track, max, progress and both time texts come from
			// the live service. Otherwise the position saved in the cache is shown: a saved 65000
			// sets progress 65000, while zero or no saved position shows 0:00.
			if (audioService.isPrepared() && isCurrentTrack) {
				// Media Player exists (initialized)
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// Adjust the display for the track size
				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTime(TimeFormatter.formatMillis(total));
				}
				else {
					setTotalTime("0:00");
				}
				// Check whether the track is playing; if so start periodic seekbar updater
				if (audioService.isPlaying()) {
					// Starts the one-second seekUpdater loop, which reposts itself only while the
					// service keeps playing.
					seekBar.postDelayed(seekUpdater, UPDATE_DELAY);
				}
			}
			else {
				// Display the saved seek position
                AudioItem currentItem = null;
                // trackIndex may be -1 here; the code only uses the item when getItem returns one.
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
				if (cacheService != null && currentItem != null) {
					int seekPosition = cacheService.getSavedPosition(currentItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the old one on every sync, and only drags by the user act on
			// it. On the active track a drag seeks the player. On any track it updates the time
			// text and saves the position in the cache, so a later play starts there through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Don't care
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Don't care
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isPlaylistPlaying = playlist != null
								&& playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (cacheService != null) {
							cacheService.setPosition(getCurrentFile(), progress);
						}
					}
				}
			});
			boolean isPlaying = audioService.isPlaying();
			// The pause button shows only when the service is playing this playlist and is on this
			// exact track. Otherwise the play button shows.
			updatePlayButtons(isPlaying && isPlaylistPlaying && isCurrentTrackActive());
		}
	}
	/**
	 * Get the URI of the current track
	 * @return the URI of the track
	 */
	private String getCurrentFile() {
        // Returns an empty string rather than null when there is no playlist or no item at
        // trackIndex, so callers can use equals on the result directly.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            return item != null ? item.uri : "";
        }
        else {
            return "";
        }
	}

	/**
	 * Null and empty paths are rejected first, so a broadcast without a file path never matches,
	 * even when no track is loaded.
	 */
	private boolean isCurrentFile(String filePath) {
		return (filePath != null && filePath.length() > 0
				&& filePath.equals(getCurrentFile()));
	}

	/**
	 * Both checks are needed: the service must hold a playlist that isSameAs this one, and its
	 * current index must equal trackIndex. Matching indexes alone would also match a different
	 * playlist.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex);
	}
	/**
	 * Whether the audio service holds this playlist
	 * @return true if playing; false otherwise
	 */
	private boolean isPlaylistPlaying() {
		// Unlike isCurrentTrackActive, this ignores which track is current. Stop and rewind use
		// it, so they act whenever this playlist is loaded in the service.
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}
	/**
	 * Check if a file can be downloaded
	 * @param filePath the path to the file (the URL where it can be accessed)
	 * @return true if the file is available for download
	 */
	private boolean canDownload(String filePath) {
		// Download is allowed for every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
		// so NONE, PAUSED, STREAMING, ERROR and CANCELLED all return true. Without a cache service
		// it is always false.
		boolean canDownload = false;
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(filePath);
			if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
				canDownload = true;
			}
		}
		return canDownload;
	}
	/**
	 * Check if a file is being queued or downloaded
	 * @param filePath the url for the file
	 * @return true whether the file is in queue or is currently downloading
	 */
	private boolean isQueuedOrDownloading(String filePath) {
		// Returns true only for QUEUED or DOWNLOADING. The options menu uses it to show the cancel
		// item, and the context menu uses it to add the cancel entry.
		boolean isDownloading = false;
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(filePath);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				isDownloading = true;
			}
		}
		return isDownloading;
	}

	/**
	 * Get the seek position of the file being played or streamed
	 * @return seek position
     */
	private int getSeekPosition() {
		// Returns zero when the seek bar is not in the layout, so playback then starts from the
		// beginning.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Update the status message in the TextView
	 * @param message the message to display
     */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Paused playback blinks the current time. The blinker is a field initializer, so it is never
	 * null here.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the time text back to visible because the blinker may stop during an invisible phase.
	 * It does nothing when the time text has not been looked up yet.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Update the currently playing time (descriptive text)
	 * @param curTime the currently playing time
	 */
	private void setCurrentTime(String curTime) {
		// The view is looked up lazily and cached. Any view missing from the layout is skipped
		// silently.
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(curTime);
		}
	}
	/**
	 * Update the total time of the audio item (descriptive text)
	 * @param totalTime the total time of the track
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}
	/**
	 * Set the seek and time information to zero
	 */
	private void resetSeekBar() {
		// Resets only the progress and the time text; the max, and so the total duration shown,
		// stays as it was.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Exactly one of play and pause is visible: pause while playing, play otherwise. The
	 * container's click listener is switched to match.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Update the status of the Show Playing Track Menu item
	 */
	private void updateGotoItem() {
		// The menu is invalidated only when visibility actually changes, which avoids a rebuild on
		// every broadcast.
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			// Shown when the service holds this playlist and the playlist's current track differs
			// from the one on screen, letting the user jump to the playing episode.
			boolean newVisibility = audioService != null && trackIndex != -1
                    && isPlaylistPlaying()
					&& !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (visible != newVisibility) {
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}
	/**
	 * Update the download items (Download, Cancel Download, Delete)
     */
	private void updateDownloadItems() {
		// Applies the same rules as onPrepareOptionsMenu but records whether anything changed, so
		// the menu is invalidated at most once per call.
		boolean changed = false;
		// Without a cache service or a playlist, all three download items are hidden.
		if (cacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		else {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Only remote items not yet downloaded can be cached. Local files and assets never
			// show download or cancel.
			boolean canCache = (item != null && item.isRemote()
                    && !cacheService.isDownloaded(currentFile));
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisibility = canCache && canDownload(currentFile);
				if (visible != newVisibility) {
					downloadItem.setVisible(newVisibility);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel is shown here only for DOWNLOADING. onPrepareOptionsMenu shows it for
				// QUEUED as well.
				boolean newVisibility = canCache
						&& cacheService != null && (cacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING);
				if (visible != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete is offered only for a remote item whose file is in the cache.
				boolean newVisibility = item != null && item.isRemote() && cacheService.isDownloaded(currentFile);
				if (visible != newVisibility) {
					deleteItem.setVisible(newVisibility);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	/**
	 * Load a track based on its position in the playlist
	 * @param idx the index of the track
	 */
	private void loadTrack(int idx) {
		// Nothing changes when there is no playlist or getItem returns null for idx. trackIndex is
		// updated only once an item exists.
		if (playlist != null) {
			AudioItem item = playlist.getItem(idx);
			if (item != null) {
				// We've got the actual track
				trackIndex = idx;
				// Fill in the information
				String title = item.title;
				String description = item.description;
				String artist = item.artist != null ? item.artist : "";
				String dateText = "";
				String dateS = item.date;
				// A date DateParser can read becomes relative text at minute resolution against
				// the current time. A date it cannot read is shown as the raw string.
				if (dateS != null && dateS.length() > 0) {
					Date date = DateParser.parse(dateS);
					Date curTime = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
								curTime.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateText = dateS;
					}
				}
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// x_of_y receives a one-based position: trackIndex 2 in a 10-item playlist
					// passes 3 and 10.
					String trackTitle  = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (trackText != null) {
						trackText.setText(trackTitle);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				// Without an artist, the artist heading, line and text are hidden.
				if (artist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				// The date line is hidden when no text came out of the parsing above.
				if (dateText == null || !(dateText.length() > 0)) {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				TextView descTextView = (TextView) findViewById(R.id.description_text);
				if (descTextView != null) {
					// A null description shows the no_description string instead of an empty view.
					if (description != null) {
						descTextView.setText(description);
					}
					else {
						descTextView.setText(getString(R.string.no_description));
					}
				}
				// Show the cache state
				updateCacheStatus(item.uri);
				// Check the total time
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					// Set the total progress
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Restore the saved seek position
				updateDownloadProgress(item.uri);
				updateGotoItem();
				updateDownloadItems();

				// Runs only when the audio service is bound. Playing resyncs and shows the cache
				// state, defaulting to PLAYING. Paused blinks the time and shows PAUSED. Stopped
				// resets the bar and shows the cache state, defaulting to STOPPED. Preparing shows
				// buffering for a remote track that is not downloaded.
				if (audioService != null) {
					boolean isCurrent = isCurrentTrackActive();
					boolean isPlaying = isCurrent && audioService.isPlaying();
					updatePlayButtons(isPlaying);
					// The state is null when another track is active. The blinker is then stopped
					// and none of the state branches below run.
					PlaybackState state = isCurrent ? audioService.getState() : null;
					if (!isCurrent) {
						stopBlinking();
					}
					if (state == PlaybackState.Playing) {
						syncWithService();
						stopBlinking();
						String filePath = getCurrentFile();
						CacheItem.CacheState streamingState = resolveCacheState(filePath,
								CacheItem.CacheState.PLAYING);
						showCacheStatus(streamingState);
					}
					else if (state == PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						String filePath = getCurrentFile();
						showCacheStatus(resolveCacheState(filePath,
								CacheItem.CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem cur = playlist.getItem(trackIndex);
							if (cur != null) {
								if (cur.isRemote()) {
									if (cacheService != null && cacheService.isDownloaded(cur.uri)) {
										// Track will play from cache
									}
									else {
										// Track will be downloaded
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				String act = "Podcast";
				act += " (" + ActivityIds.getName(this, podcastId) + ")";
			}
		}
	}
	/**
	 * Show the saved seek position of the media file
	 * @param filePath the path to the downloaded media file
	 */
	private void updateDownloadProgress(String filePath) {
		// Only a saved position above zero moves the bar, so a track with no saved position keeps
		// what is shown.
		if (cacheService != null) {
			int savedPosition = cacheService.getSavedPosition(filePath);
			if (savedPosition > 0) {
				// We now have a seek position
				if (getSeekBar() != null) {
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatMillis(savedPosition));
				}
			}
		}
	}
	/**
	 * Update the cache status (downloaded state) of the current track
	 * @param filePath the path to the media resource
	 */
	private void updateCacheStatus(String filePath) {
		// Shows whatever the cache records for the file, including NONE. Without a bound cache
		// service the status line is left unchanged.
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(filePath);
			showCacheStatus(state);
		}
	}
	/**
	 * Listen for play button clicks
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Reads playMode at click time, so the mode set in onStart applies to every later
			// click.
			playTrack(playMode);
		}
	}
	/**
	 * Play click listener to be applied to buttons
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Listen for pause button clicks
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// All the checks live in pausePlayback, so a click while another track is active does
			// nothing.
			pausePlayback();
		}
	}
	/**
	 * Pause click listener to be applied to buttons
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Track blinker
	 */
	private boolean blinkVisible;
    /**
     * Each tick flips the current time text between visible and invisible. PeriodicTask decides
     * how often it runs.
     */
    private PeriodicTask blinker = new PeriodicTask(new Runnable() {
        @Override
        public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// Toggled only while the time text exists, so the phase does not advance before
				// that view is looked up.
				blinkVisible = !blinkVisible;
			}
        }
    });

	/**
	 * Delay in milliseconds between seek bar refreshes while playing.
	 */
	private static final long UPDATE_DELAY = 1000;
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends when the bar or service goes away, or when playback is neither playing
			// nor paused. While paused it writes one last position and then stops reposting.
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    && audioService.currentTrackIndex == trackIndex);
				if (isCurrentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Reposting on the seek bar ties the loop to that view. Only a playing service
				// keeps it going.
				if (audioService.isPlaying()) {
					// Seek query audioService
					seekBar.postDelayed(this, UPDATE_DELAY);
				}
			}
		}
	};
	/**
	 * Tracks the cache service binding. A disconnect clears the reference, so the rest of the code
	 * falls back to its no-cache paths.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. If that reference has no service, the
			// bound flag is still set but cacheService stays null.
			ServiceBinder sb = (ServiceBinder) service;
			cacheService = (AudioCacheService) sb.serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				// The cache file is loaded as soon as the service connects, before the shown
				// track's status and saved position are read from it.
				cacheService.loadCache("Podcast25965_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The saved position is restored only when the audio service is not on
						// this track, because a live track's position comes from syncWithService
						// instead.
						if (audioService != null) {
							boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
							if (!isCurrentTrack) {
								updateDownloadProgress(item.uri);
							}
						}
						else {
                            updateDownloadProgress(item.uri);
                        }
					}
					updateDownloadItems();
				}
			}
		}
	};

	/**
	 * Tracks the audio service binding. On connect it reconciles this activity's playlist with the
	 * one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// audioBound becomes true only when the binder yields a service, so a failed lookup
			// leaves the activity unbound.
			ServiceBinder sb = (ServiceBinder) service;
			audioService = (AudioService) sb.serviceRef.get();
			if (audioService != null) {
				audioBound = true;
				// Update display
				syncWithService();
				if (playlist != null) {
					// The audio service is now running; load the playlist there
					Playlist audioPlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, receives this playlist and
					// player type 2. If the service already holds an equal playlist, this activity
					// adopts the service's object.
					if (audioPlaylist == null || audioPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else {
						// Audio service has a playlist
						if (playlist.isSameAs(audioPlaylist)) {
							// Audio service is playing item in this playlist
							playlist = audioPlaylist;
						}
						else {
							// Audio service is playing item in a different playlist; override it?
							PlaybackState state = audioPlaylist.playbackState;
							// A different playlist in the service is replaced only while it is
							// idle. One that is preparing, playing or paused is left alone.
							if (state != PlaybackState.Preparing &&
									state != PlaybackState.Playing &&
									state != PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// The menu is rebuilt so goto-track, download and delete reflect the service
					// just bound.
					supportInvalidateOptionsMenu();
					// Check if there is a current track playing
					if (audioService != null) {
                        // Uses the playlist's own current index, which the adopted service
                        // playlist carries. Blinking starts only if that track is paused and is
                        // the same item the service reports.
                        boolean isCurrentTrack = playlist.getCurrentIndex() == trackIndex;
						if (isCurrentTrack) {
							PlaybackState state = audioService.playbackState;
							if (state == PlaybackState.Paused) {
								AudioItem currentItem = playlist
										.getCurrentItem();
								if (currentItem != null
										&& currentItem.isSameAs(audioService.getCurrentItem())) {
									// The current track is paused; blink the time
									startBlinking();
								}
							}
						}
					}
				}
				else {
					// Check if the audio service has a playlist
					Playlist audioPlaylist = audioService.getPlaylist();
					// With no local playlist, the service's playlist is adopted only when it is
					// non-empty and its player type is 2. Its owner must also match this class:
					// the full class name equals ownerClassName, or the class name contains
					// ownerName.
					if (audioPlaylist != null && audioPlaylist.size() > 0
							&& audioService.getPlayerType() == 2) {
						// The name is taken from the runtime class, so it is the name of the class
						// actually running.
						String className = Podcast25965_Episode.this.getClass().getName();
						if (className.equals(audioPlaylist.ownerClassName)
								|| className.contains(audioPlaylist.ownerName)) {
							// Override the playlist that is set (it was started from this activity)
							playlist = audioPlaylist;
							// Display the current track
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
	};

	@SuppressWarnings("WeakerAccess")
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// State changes are shown only when the broadcast is for player type 2, this activity
			// is showing the playlist's current track, and the broadcast item isSameAs that item.
			// Any other state change resets the bar, shows the play button and stops blinking.
			if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
                AudioItem intentItem = intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && intentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && intentItem.isSameAs(playlist.getCurrentItem())) {
                    // Update display
                    PlaybackState newState = AudioService.PlaybackState.valueOf(audioState);
                    // The play/pause buttons are set before the per-state handling. Preparing and
                    // Stopped therefore also show the play button.
                    updatePlayButtons(newState == PlaybackState.Playing);
                    if (newState == PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        String file = getCurrentFile();
                        CacheItem.CacheState state = resolveCacheState(file,
                                CacheItem.CacheState.PLAYING);
                        showCacheStatus(state);
                    } else if (newState == PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (newState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        String file = getCurrentFile();
                        showCacheStatus(resolveCacheState(file, CacheItem.CacheState.STOPPED));
                    }
					else if (newState == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem cur = playlist.getItem(trackIndex);
							if (cur != null) {
								if (cur.isRemote()) {
									if (cacheService == null || !cacheService.isDownloaded(cur.uri)) {
										// Track will be downloaded
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
                    // Goto-track visibility is refreshed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(audioState)
                            == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A broadcast about another track or player type means this page is not the
                    // one playing, so it shows a stopped display.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }
			}
			else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for other files are ignored. For the shown file, the bar
				// follows the service and the cache stores each position, so reopening the episode
				// resumes there.
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				if (isCurrentFile(filePath)) {
					// Only updating seek position if this is the file that is playing
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
					// The position arrives in milliseconds and is applied unchanged to the bar,
					// whose max is also in milliseconds.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					// Save the seek position in the cache
					if (cacheService != null) {
						cacheService.setPosition(filePath, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
				// Update the position of the playing track in case the track changed
				int newTrack = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
				// If the track that just started is not the track shown, update the page
				if (newTrack != trackIndex) {
					// Load the track
					loadTrack(newTrack);
				}
			}
			else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
				// The error state is shown only while bound to the audio service. No file check is
				// made, so any playback error shows on this page.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The cache service may announce several cache files; only this activity's file
			// refreshes the menu.
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				// The name must equal the one passed to loadCache and saveCache exactly.
				if (filename != null && filename.equals("Podcast25965_cache.dat")) {
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download that starts for the shown file refreshes the menu, so the download
				// item hides and cancel appears.
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
                        && filePath.equals(getCurrentFile())) {
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both a finished download and a file that was already cached hide the progress
				// bar and refresh the items. AUTOPLAY then decides between starting playback and
				// only recording DOWNLOADED.
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
                        && filePath.equals(getCurrentFile())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadItems();
					// The flag defaults to false when absent, so a broadcast without it only
					// records the state.
					boolean autoplay = intent
							.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
					if (autoplay) {
						// Play the downloaded track
						Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						showCacheStatus(CacheItem.CacheState.PLAYING);
						if (filePath != null && cacheService != null && playlist != null) {
							int currentPosition = -1;
                            // The live position is read only when the service is prepared on this
                            // track. Otherwise the position saved earlier is kept.
                            if (isCurrentTrackActive() && audioService.isPrepared()) {
                                currentPosition = audioService.getPosition();
                            }
                            // -1 means the service is not playing or paused on this track, so only
                            // the state is stored and the saved seek position is left unchanged.
                            if (currentPosition != -1) {
                                cacheService.setPositionAndState(filePath, currentPosition, CacheItem.CacheState.PLAYING);
                            }
                            else {
                                cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                            }
						}
						playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					}
					else {
						// Auto-play not requested; only update the cache state
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if (filePath != null && cacheService != null && playlist != null) {
							int currentPosition = -1;
                            if (isCurrentTrackActive() && audioService.isPrepared()) {
                                currentPosition = audioService.getPosition();
                            }
                            if (currentPosition != -1) {
                                cacheService.setPositionAndState(filePath, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                cacheService.setStatus(filePath, CacheItem.CacheState.DOWNLOADED);
                            }
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted message is shown first. After 4.5 seconds a delayed task replaces it
				// with the player state or the cache state and refreshes the items.
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
                        && filePath.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The handler is a final field set in the constructor. The delayed task
					// re-reads both service references when it runs, because either may have
					// changed by then.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentFile()));
								}
								updateDownloadItems();
							}
						}, 4500);
					}
					// The toast appears at once, while the status line waits for the delayed task.
					Toast.makeText(Podcast25965_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
                        && filePath.equals(getCurrentFile())) {
					// Shows CANCELLED, and refreshing the items brings the download entry back.
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty error message from the service replaces the generic ERROR label.
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
                        && filePath.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file under the FILE extra, while the others use
				// FROM_URI.
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				if (filePath != null && filePath.length() > 0
                        && filePath.equals(getCurrentFile())) {
					String stateS = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
					if (stateS != null) {
						// The state name arrives as a string and valueOf turns it back into the
						// enum before it is shown.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateS);
						showCacheStatus(state);
						updateDownloadItems();
					}
				}
			}
		}
	}
	@SuppressWarnings("WeakerAccess")
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Progress for other files is ignored. For the shown file the status line shows bytes
			// so far, with the total when the total is known.
			if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentFile())) {
					long total_bytes = intent.getLongExtra(
							"com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0);
					long progress_bytes = intent.getLongExtra(
							"com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0);
					// With a known total, the bar uses the values TimeFormatter.toProgressValue
					// gives for progress and total. It hides as soon as count reaches max; for
					// example, equal values set it to GONE.
					if (total_bytes > 0) {
						// Total size known
						setStatusMessage(TimeFormatter.formatProgress(context, progress_bytes, total_bytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						int count = TimeFormatter.toProgressValue(progress_bytes);
						int max = TimeFormatter.toProgressValue(total_bytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(count);
							// Visible only while the download is still short of its total.
							downloadProgress
									.setVisibility((count < max) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// Total size unknown
						setStatusMessage(TimeFormatter.formatSize(context, progress_bytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled transfer hides the bar and restores the download item.
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
				// Shows the error text, or the generic ERROR label when there is none, then hides
				// the bar and refreshes the items.
				String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentFile())) {
					// Download failed
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadItems();
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background color. Otherwise the controls bar and the episode header take the
		// toolbar color so they match it. The text color always goes to applyTint.
		if (bgColor != -1) { // -1 means no color was specified
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// A textColor of -1 makes applyTint fall back to the toolbar theme.
		applyTint(textColor);
	}

	private void applyTint(int tint) {
		// With -1, the toolbar_theme attribute is resolved. If the attribute is absent (0),
		// tintColor keeps its current value, translucent white at first. The resulting color then
		// tints the play and pause icons and colours the time, status, track and date texts.
		if (tint == -1) {
			// No color was specified; use the text color of the toolbar theme if there is one
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int textColor = ThemeUtils.resolveTheme(this, theme);
				tintColor = ThemeUtils.getTextColor(textColor);
			}
		}
		else {
			tintColor = tint;
		}
		// Apply the tint color
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			// SRC_IN keeps each icon's shape and alpha but replaces its colour with tintColor.
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

	}

	/**
	 * Set up the views and controls
	 *
	 * @param savedInstanceState
	 *            Standard onCreate parameter
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		// Any of the finds below can return null, so each result is checked before use.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25965_activity_title);

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons container opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		// The id is looked up only once per instance, since it stays set after the first lookup.
		if (podcastId == -1) {
			podcastId = ActivityIds.getId(this, "com.mivorio.dev245803.app668938.Podcast25965");
		}
		if (savedInstanceState != null) {
			// On recreation trackIndex comes back from the "Track" key. Loading is skipped while
			// playlist is null, and onStart then loads trackIndex once it has fetched the
			// playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1){
				loadTrack(trackIndex);
			}
		}
		// Applies only when a playlist exists but no track was restored.
		if (playlist != null && trackIndex == -1) {
			// Get the track from the received intent (for previous activity and back)
			Intent intent = getIntent();
			if (intent != null) {
				int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25965_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIdx);
			}
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad goes into contentAdLayout.
		AdManager.loadAd(this, layout);

		// Tell the system to use the music application volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A theme-based tint is applied at once. onToolbarSwatchReady may later override it with
		// the toolbar's text color.
		applyTint(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "Track" so onCreate can restore the shown episode after recreation.
		outState.putInt("Track", trackIndex);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated items are kept in fields because updateGotoItem and updateDownloadItems
		// change them outside menu callbacks.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Only when shareEnabled is true does share stay in the menu, always shown as an action
		// with its share icon.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Update the visibility of the menu items before the menu is shown
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-track is shown when the service holds this playlist, a current track exists (not
		// -1), and that track is not the one on screen.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1
						&& currentTrack != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Download items are considered only while offlineEnabled is set and both the cache
		// service and the playlist exist. Otherwise all three are hidden.
		if (offlineEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canCache = (item != null && item.isRemote()
					&& !cacheService.isDownloaded(currentFile));
			if (downloadItem != null) {
				downloadItem.setVisible(canCache && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				// Here cancel appears for QUEUED as well as DOWNLOADING.
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(currentFile));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle activity selections
	 *
	 * @param item
	 *            Selected item
	 * @return true if item selection processed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Every listed case returns true. Anything else goes to the superclass.
		switch (item.getItemId()) {
		case R.id.preferences:
			// Show the application preferences
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			handled = true;
			break;
		case R.id.share:
			// Example: title Ep, artist A, album B and a parseable date give "Ep (A, B, formatted
			// date) uri". With only a date it is "Ep (formatted date) uri", and with none it is
			// "Ep uri". An unparseable date adds nothing inside the parentheses.
			String message = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String trackTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean gotArtist = (artist != null && artist.length() > 0);
					boolean gotAlbum = (album != null && album.length() > 0);
					boolean gotDate = (date != null && date.length() > 0);
					if (gotArtist || gotAlbum || gotDate) {
						trackTitle += " (";
						if (gotArtist) {
							trackTitle += artist;
							if (gotAlbum) {
								trackTitle += ", " + album;
							}
							if (gotDate) {
								Date dateDate = DateParser.parse(date);
								if (dateDate != null) {
									trackTitle += ", "
                                            + DateUtils.formatDateTime(Podcast25965_Episode.this,
                                            dateDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (gotAlbum) {
							trackTitle += album;
							if (gotDate) {
								Date dateDate = DateParser.parse(date);
								if (dateDate != null) {
									trackTitle += ", "
                                            + DateUtils.formatDateTime(Podcast25965_Episode.this,
                                            dateDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (gotDate) {
							Date dateDate = DateParser.parse(date);
							if (dateDate != null) {
								trackTitle += DateUtils.formatDateTime(Podcast25965_Episode.this,
										 dateDate.getTime(),
										  DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackTitle += ")";
					}
					// The uri is always appended after a space, and the whole message is wrapped
					// by the listening_to string.
					trackTitle += " ";
					trackTitle += audioItem.uri;
					message = trackTitle;
				}
			}
			else {
				message = title;
			}
			// Without a playlist the message is just the activity title. With a playlist but no
			// item at trackIndex, it is an empty string.
			String shareString = getString(R.string.listening_to, message);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			// STOP is sent only while the service holds this playlist, whichever track is current.
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.download:
			// Download the current item
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			}
			else {
				// Service must not be running; auto-start it
				Intent download = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());
				download.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
				startService(download);
			}
			handled = true;
			break;
		case R.id.cancel_download:
			// Cancel works only through a bound service; no intent fallback exists for it.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			// Jumps to the playlist's current track, or shows a toast when there is none (-1) or
			// no playlist.
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		case R.id.rewind:
			// Seeks the service to 0 and stores 0 for the playlist's current item. The bar resets
			// only when the service is on the shown track.
			if (isPlaylistPlaying()) {
				// Seek to 0 seconds
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					// Save the updated seek position in the cache
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setPosition(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			handled = true;
			break;

		case R.id.delete:
			// Deletes through the bound service, or starts it with a DELETE intent naming the
			// current file.
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			}
			else {
				// Service must not be running; auto-start it
				Intent download = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());
				startService(download);
			}
			handled = true;
			break;

		default:
			// Pass selection to superclass
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Create context menu for controls
	 * @param menu Menu to contain items
	 * @param v View causing context menu
	 * @param menuInfo context where menu item is selected
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Header and items are added only to a non-null menu. Items require both a cache service
		// and a playlist.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without a cache service or playlist, the context menu shows only its header.
			if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
				// Remote tracks that are not yet cached get download, cancel, stream, pause and
				// stop entries. Every other item gets play, pause and stop based on the audio
				// service.
				if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {
					// Remote track that is not cached
					if (offlineEnabled && canDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					// Cancel is offered whenever a download is queued or running, regardless of
					// offlineEnabled.
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
                    String file = getCurrentFile();
                    // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED.
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(file);
                        if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
                                && state != CacheItem.CacheState.PAUSED) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // Pause requires this exact track to be playing. Stop also accepts a paused
                    // track.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
					// Play is added unless this track is already playing.
					if (!isCurrentTrackActive()
							|| !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying()
                            || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					// Without the audio service isCurrentTrackActive is false, so only Play is
					// added.
					if (!isCurrentTrackActive()
							|| !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind appears only once the bar has moved past zero.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete appears for any item whose file is in the cache.
				if (cacheService.isDownloaded(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	/**
	 * Add a menu item if the actionId does not already exist
	 * @param menu the menu containing the item
	 * @param actionId the action id of the item
	 * @param title the title for the item
     */
	private static void addMenuItem(ContextMenu menu, int actionId, int title) {
		// The ids 11 to 19 are mapped back to actions in onContextItemSelected. An id already in
		// the menu is not added again.
		if (menu.findItem(actionId) == null) {
			menu.add(Menu.NONE, actionId, Menu.NONE, title);
		}
	}
	/**
	 * Handle item selection for context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// Each numeric id matches one addMenuItem call in onCreateContextMenu.
		switch (item.getItemId()) {
		// Same as the options download, but with autoplay on, both for the bound call and for the
		// AUTOPLAY extra of the fallback intent.
		case 11: // download_play:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, true);
			}
			else {
				// Service must not be running; auto-start it
				Intent download = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());
				download.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
				startService(download);
			}
			handled = true;
			break;
		case 12: // download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			}
			else {
				// Service must not be running; auto-start it
				Intent download = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());
				download.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
				startService(download);
			}
			handled = true;
			break;
		case 13: // cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			handled = true;
			break;
		// Forces STREAM whatever the default play mode is, so the track plays over the network
		// without waiting for a download.
		case 14:
			// stream:
			playTrack(PlayMode.STREAM);
			handled = true;
			break;
		case 15: // play:
			playTrack(playMode);
			handled = true;
			break;
		case 16: // pause:
			// Checked again here because playback may have moved to another track since the menu
			// opened.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			handled = true;
			break;
		case 17: // stop:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			handled = true;
			break;
		// Same rewind steps as the options menu item.
		case 18: // rewind:
			if (isPlaylistPlaying()) {
				// Seek to 0 seconds
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					// Save the updated seek position in the cache
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setPosition(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
                    if (isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
				}
			}
			handled = true;
			break;
		// Same delete steps as the options menu item.
		case 19: // delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			}
			else {
				// Service must not be running; auto-start it
				Intent delete = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				delete.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());
				startService(delete);
			}
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		// Stopping the blinker keeps it from toggling the time text after the activity is gone.
		blinker.stop();
		super.onDestroy();
	}

	@Override
    protected void onNewIntent(Intent intent) {
        // A reused instance takes the manager's current playlist if one exists and shows the new
        // intent's TRACK_INDEX. A missing index (-1) keeps the shown track.
        if (intent != null) {
            setIntent(intent);

            // A null playlist from the manager leaves the existing one in place.
            Playlist newPlaylist = Podcast25965_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Get the track from the received intent (for previous activity and back)
            int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIdx != -1) {
                loadTrack(trackIdx);
            }
        }
    }

	/**
	 * Handle exit
	 */
	@Override
	public void onBackPressed() {
		// finish runs before the default back handling, so the activity closes even if that
		// handling does not finish it.
		finish();
		super.onBackPressed();
	}
	/**
	 * Bind to the services and register the receivers
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Asks the manager for the playlist only when none is held, so a playlist adopted from the
		// service is kept.
		if (playlist == null) {
			playlist = Podcast25965_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25965_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A trackIndex restored or already set wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				// Get the track from the received intent (for previous activity and back)
				Intent intent = getIntent();
				if (intent != null) {
					int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIdx != -1) {
						loadTrack(trackIdx);
					}
				}
			}
		}

		// Read on every start so a preference change applies when the user returns to this page.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding alone, without startService, does not start playback. PLAYER_TYPE 2 is sent with
		// the bind intent.
		if (!audioBound && !audioBindRequested) {
			// Get the binding to the audio service
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null,
					getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound in the same way and loads its file once connected.
		if (!cacheBound && !cacheBindRequested) {
			// Get the binding to the audio cache service
			cacheBindRequested = true;
			Intent download = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(download, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop clears the fields so the
		// next start registers them again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter alongside its actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter();
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, downloadFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter();
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		// Does nothing until the audio service is bound. The connection callback syncs again once
		// the service arrives.
		syncWithService();
	}

	@Override
	protected void onStop() {
		// The cache is saved through the bound service, or else through a SAVE_CACHE intent naming
		// the same file that loadCache reads.
		super.onStop();
		if (cacheService != null) {
			cacheService.saveCache("Podcast25965_cache.dat");
		}
		else {
			Intent saveCache = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveCache.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME",
					"Podcast25965_cache.dat");
			startService(saveCache);
		}
		// Unbinds even while a bind is only pending, so a connection requested in onStart is
		// released. The flags are reset for the next start.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed label identifying this screen to the base class's analytics.
		return "Podcast Episode";
	}

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static navigationHelper, passing "material".
        return navigationHelper.isReachable(this, "material");
    }

	@Override
	protected void setContentView() {
		// Supplies audio_episode_main as this activity's layout.
		setContentView(R.layout.audio_episode_main);
	}
}
