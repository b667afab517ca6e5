/*
 * Shows one podcast episode from the current playlist with play and pause controls, a seek bar,
 * cache actions and sharing. onStart binds to AudioService for playback and to AudioCacheService
 * for cached-file status and saved positions, registers three broadcast receivers, and onStop
 * undoes all of it after saving the cache file. Playback commands always go to AudioService as
 * intents through startService. Cache commands use the bound cache service when present, and
 * otherwise send the same request as an intent. The fields playlist and trackIndex are the shared
 * state: most helpers compare them with the service's playlist and current index to decide whether
 * the shown episode is the one the player has loaded.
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

import com.mivorio.dev245803.app668938.CacheItem.CacheState;

import java.util.Date;

/**
 * Relies on MivorioActivity for the toolbar title, the swatch callback, menu invalidation and a
 * three-argument onCreateOptionsMenu. The lifecycle overrides below add the service bindings and
 * receivers on top of those.
 */
public class Podcast25970_Episode extends MivorioActivity {

	// Context menu item ids
	private static final int ITEM_ID_DOWNLOAD_AND_PLAY = 11;
	/**
	 * onContextItemSelected switches on these values. Any other id reaching it is passed to the
	 * superclass.
	 */
	private static final int ITEM_ID_DOWNLOAD = 12;
	private static final int ITEM_ID_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_ID_STREAM = 14;
	private static final int ITEM_ID_PLAY = 15;
	private static final int ITEM_ID_PAUSE = 16;
	private static final int ITEM_ID_STOP = 17;
	private static final int ITEM_ID_RESET = 18;
	/**
	 * onCreateContextMenu adds these through addMenuItem, which skips an id the menu already
	 * holds.
	 */
	private static final int ITEM_ID_DELETE = 19;

	/**
	 * Null until onStart, onCreate or onNewIntent fetches it from the playlist manager.
	 * onServiceConnected may swap it for the service's own instance when the two match by
	 * isSameAs, so afterwards reads of getCurrentIndex see the player's live index.
	 */
	private Playlist playlist;
	/**
	 * Set to -1 when no episode is shown. showItem assigns it only after finding an item at the
	 * index. It is saved under "Track" and restored in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean canShare = false;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the options
	 * menu is first inflated, so every user checks them for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Static, so it is shared by all instances. isParentReachable passes it this activity with the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	/**
	 * Starts as STREAM and is replaced in onStart by the saved preference. The play button and the
	 * context Play entry pass it to playItem.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Static and false here. It gates the Download entries in the context menu. In
	 * onPrepareOptionsMenu, while it is false, the download, cancel and delete items are all
	 * hidden.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Created with the activity on its thread. The DELETED handler uses it to post a delayed
	 * status refresh.
	 */
	private final Handler handler = new Handler();
	private int swatchColor;
	/**
	 * Fallback tint kept when the theme has no toolbar theme attribute; applyToolbarColor
	 * overwrites it otherwise.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	/**
	 * A value of -1 means not looked up yet. onCreate fills it from ActivityIds, and showItem
	 * passes it to ActivityIds.getName.
	 */
	int themeColor = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Looks up the seek bar on first use and caches it. onStop clears the cache so that the next
	 * access after a restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// The parent classes for this Activity
	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities are listed in a string-array resource, not in code.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The static helper decides reachability from this activity and the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Both listeners are created once and reused. updateControls attaches one of them to the
	 * buttons container according to the playing state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Listener for the Play control
	private final class PlayClickListener implements
			ImageButton.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Reads the playMode field at click time, so a preference change picked up in onStart
			// applies to the next click.
			playItem(playMode);
		}

	}

	// Listener for the Pause control
	private final class PauseClickListener implements
			ImageButton.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Gets the cache status of a file, with a fallback. Both an unbound cache service and a status
	 * of NONE lead to ifNone. For example, with no cache service and ifNone PLAYING, the status
	 * becomes NONE and PLAYING is returned.
	 */
	private CacheState getCacheState(String file, CacheState ifNone) {

		CacheState cacheState;

		if (cacheService != null) {
			cacheState = cacheService.getStatus(file);
		} else {
			cacheState = CacheState.NONE;
		}

		// Any other state, including STOPPED, is returned as the cache reports it.
		if (cacheState == CacheState.NONE) {
			return ifNone;
		}

		return cacheState;

	}

    /**
     * Tints the play and pause icons and the five header text views with one color. Each view is
     * looked up and null-checked, since a layout may omit it.
     */
    private void applyToolbarColor(int color) {

	    // -1 asks for the theme's toolbar text color. If the theme attribute resolves to 0,
	    // toolbarColor keeps its previous value, at first the field default.
	    if (color == -1) {
            int themeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeResource != 0)
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResource));
	    } else {
            toolbarColor = color;
	    }

	    // SRC_IN keeps each icon's shape and replaces its color with the tint.
	    ImageView playView = (ImageView) findViewById(R.id.play);

	    if (playView != null)
		    playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

	    ImageView pauseView = (ImageView) findViewById(R.id.pause);

	    if (pauseView != null)
		    pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

	    TextView currentTimeView = (TextView) findViewById(R.id.time_current);

	    if (currentTimeView != null)
		    currentTimeView.setTextColor(toolbarColor);

	    TextView statusView = (TextView) findViewById(R.id.status_text);

	    if (statusView != null)
		    statusView.setTextColor(toolbarColor);

	    TextView totalTimeView = (TextView) findViewById(R.id.time_total);

	    if (totalTimeView != null)
		    totalTimeView.setTextColor(toolbarColor);

	    TextView trackIndexView = (TextView) findViewById(R.id.track_text);

	    if (trackIndexView != null)
		    trackIndexView.setTextColor(toolbarColor);

	    TextView dateTextView = (TextView) findViewById(R.id.date_text);

	    if (dateTextView != null)
		    dateTextView.setTextColor(toolbarColor);

    }

    /**
     * Sends a playback intent and makes sure the activity ends up bound to the audio service.
     */
    private void startAndBind(Intent intent) {

		// startService comes first so the command is delivered whether or not a binding exists.
		startService(intent);

		// serviceBinding is set before bindService so onStart does not bind a second time while
		// the connection is pending. onServiceConnected later sets serviceBound.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			// Already bound, so onServiceConnected will not fire again; the controls are synced
			// directly instead.
			syncPlaybackState();
		}

	}

    /**
     * Shows the cache state's label in the status line. STOPPED and READY clear it rather than
     * showing a word.
     */
    private void setStatusText(CacheState cacheState) {
	    if (statusText == null)
		    statusText = (TextView) findViewById(R.id.status_text);
	    // The lookup is cached in the field. onStop sets it back to null so that views are found
	    // again after a restart.
	    if (statusText != null) {
		    if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
			    statusText.setText("");
		    else
			    statusText.setText(cacheState.getLabel(Podcast25970_Episode.this));
	    }
    }

    /**
     * Adds a context menu entry with the given id and string resource. An id already present is
     * skipped, so nothing is duplicated when the menu is rebuilt.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
    }

	/**
	 * When playing, only the pause button is shown and a click on the whole buttons area pauses.
	 * Otherwise only play is shown and a click plays.
	 */
	private void updateControls(boolean isPlaying) {

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		// The container's listener is swapped together with the icons, so a tap anywhere on it
		// matches the visible button.
		if (buttonsView != null) {
			buttonsView
					.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		// Update the playback controls
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);

	}

	/**
	 * Tells whether a new download may start. It returns false while the cache is unbound, and
	 * also for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Every other status, such as NONE,
	 * PAUSED or ERROR, returns true.
	 */
	private boolean canDownload(String file) {

		boolean result = false;

		if (cacheService != null) {
			CacheState cacheState = cacheService.getStatus(file);
			if (cacheState != CacheState.QUEUED
					&& cacheState != CacheState.DOWNLOADING
					&& cacheState != CacheState.DOWNLOADED
					&& cacheState != CacheState.PLAYING) {
				result = true;
			}
		}

		return result;

	}

	/**
	 * True only while the file is QUEUED or DOWNLOADING. An unbound cache gives false.
	 */
	private boolean isQueued(String file) {

		boolean result = false;

		if (cacheService != null) {

			CacheState cacheState = cacheService.getStatus(file);

			if (cacheState == CacheState.QUEUED
					|| cacheState == CacheState.DOWNLOADING) {
				result = true;
			}

		}

		return result;

	}

	/**
	 * Returns the uri of the shown episode. With no playlist, or no item at trackIndex, it returns
	 * an empty string, and isCurrentFile never matches that.
	 */
	private String getCurrentFile() {
		AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
		return audioItem != null ? audioItem.uri
				: "";
	}

	/**
	 * Null and empty names are rejected first, so broadcasts that lack a file extra never count as
	 * the shown episode.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * True when the service holds this playlist, whatever track it is on. STOP and rewind require
	 * this.
	 */
	private boolean isPlayingOwnPlaylist() {
		return audioService != null
					&& playlist != null
					&& playlist.isSameAs(
						audioService.getPlaylist());
	}

	/**
	 * Compares only the playlist identity and the service's current index with trackIndex. It is
	 * also true while that track is paused or stopped, so callers check isPlaying or isPaused
	 * separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null
					&& playlist != null
					&& playlist.isSameAs(
						audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Sends a pause command, but only when the service's current track is the shown one.
	 */
	private void pausePlayback() {

		if (isCurrentTrackPlaying()) {

			// The cache is marked PAUSED before the intent goes out, so status reads in between
			// already see it.
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}

			// The pause goes through startService as an intent, not a direct call on the bound
			// service.
			startService(new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class));

		}

	}

	/**
	 * Starts playback of the shown episode in one of four ways. Local files, bundled assets and
	 * live streams play directly. Downloadable items that are already cached play from the cache. Uncached items
	 * play remotely in STREAM mode. Otherwise a download starts with its third argument true, and
	 * the DOWNLOADED broadcast handled in AudioCacheServiceReceiver then sends PLAY. Unsupported
	 * items, and remote items that are not downloadable, do nothing.
	 */
	private void playItem(PlayMode playMode) {

		// An invalid index or a missing playlist makes the whole method a no-op.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			// The playlist is handed to the service before any PLAY intent, so TRACK_INDEX refers
			// to this list. The player type 2 set here is also sent as the PLAYER_TYPE extra and
			// checked by AudioServiceReceiver and onServiceConnected.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {

				// Local files, assets and live streams skip the cache checks entirely.
				if (audioItem.isLocalFile() || audioItem.isAsset()
						|| audioItem.isLiveStream()) {

					Intent startIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);

					startIntent.putExtra(
							"com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex)
							.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
									2);
					// The seek bar progress is in milliseconds, since showItem sets its max to the
					// duration in seconds times 1000. It is sent as SEEK_TO and also saved in the
					// cache, so a later session resumes from it.
					int seekPosition = getSeekPosition();
					startIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
						cacheService.setPosition(audioItem.uri, seekPosition);

					// A provisional status. A later STATE_CHANGED broadcast from the service
					// overrides it.
					setStatusText(CacheState.PLAYING);

					startAndBind(startIntent);
				} else {

					// Unsupported items, and items neither local nor remote, fall through with no
					// feedback.
					if (!audioItem.isUnsupported()) {

						if (audioItem.isRemote()) {

							if (cacheService != null) {

								// A cached copy exists, so it plays with the same extras as the
								// local case.
								if (cacheService.isDownloaded(audioItem.uri)) {

									Intent startIntent = new Intent(
											"com.mivorio.dev245803.app668938.audio.action.PLAY", null,
											getApplicationContext(),
											AudioService.class);

									startIntent.putExtra(
											"com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
											trackIndex).putExtra(
											"com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
											2);

									int seekPosition = getSeekPosition();

									startIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO",
											seekPosition);
									cacheService.setPosition(audioItem.uri, seekPosition);

									// If the service already has this file loaded, the status
									// reflects whether it is streaming; otherwise PLAYING is
									// assumed.
									if (audioService != null
											&& isCurrentFile(audioService.getCurrentItem().uri)) {

										if (audioService.isStreaming()) {

											setStatusText(CacheState.STREAMING);

										} else {
											setStatusText(CacheState.PLAYING);
										}
									} else {
										setStatusText(CacheState.PLAYING);
									}

									startAndBind(startIntent);

								} else {

									// Without a cached copy, STREAM mode plays the remote uri
									// directly, and the saved position is kept for resuming.
									if (playMode == PlayMode.STREAM) {

										Intent startIntent = new Intent(
												"com.mivorio.dev245803.app668938.audio.action.PLAY", null,
												getApplicationContext(),
												AudioService.class);

										startIntent
												.putExtra(
														"com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
														trackIndex)
												.putExtra(
														"com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
														2);

										int seekPosition = getSeekPosition();
										startIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO",
												seekPosition);
										cacheService.setPosition(audioItem.uri,
												seekPosition);

										// Here the status follows the service the opposite way: a
										// local file being played shows PLAYING, and anything else
										// shows STREAMING.
										if (audioService != null
												&& isCurrentFile(audioService
														.getCurrentItem().uri)) {

											if (audioService.isPlayingLocalFile()) {
												setStatusText(CacheState.PLAYING);
											} else {
												setStatusText(CacheState.STREAMING);
											}
										} else {
											setStatusText(CacheState.STREAMING);
										}

										startAndBind(startIntent);

									} else {

										// Any mode other than STREAM downloads. When canDownload
										// is false, for example because the file is already
										// queued, nothing happens and no message is shown.
										if (canDownload(audioItem.uri)) {

											String localUri = audioItem.uri;

											if (localUri != null
													&& localUri.length() > 0) {

												// The position is saved before the download starts,
												// so autoplay after the download can resume from it.
												if (CachePreferences.isExternalStorageAvailable()) {
													cacheService
															.setPosition(audioItem.uri,
																	getSeekPosition());

													// The third argument true asks for autoplay. The
													// Javadoc above traces the DOWNLOADED broadcast that
													// then sends PLAY. A false return means the request
													// was refused and is reported with a toast.
													if (!cacheService
															.download(localUri,
																	false, true)) {
														Toast.makeText(
																this,
																R.string.error_unable_to_start_download,
																Toast.LENGTH_LONG)
																.show();

													}
												} else {
													Toast.makeText(
															this,
															R.string.error_external_storage_not_available,
															Toast.LENGTH_LONG)
															.show();
												}

											}

										}

									}

								}

							} else {

								// Remote playback needs the cache service for every branch, so
								// being unbound is reported rather than ignored.
								Toast.makeText(this,
										R.string.error_unable_to_access_cache,
										Toast.LENGTH_LONG).show();

							}

						}
					}
				}
			}

		}

	}

	/**
	 * Sets the download, cancel and delete menu items to match the cache state. The menu is
	 * invalidated once, and only if some visibility changed. The rebuild then runs
	 * onPrepareOptionsMenu, which recomputes the same items under its own rules, including the
	 * downloadEnabled gate.
	 */
	private void updateCacheMenuItems() {

		boolean itemsChanged = false;

		if (cacheService != null && playlist != null) {

			String currentFile = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);

			// Only remote items not yet cached can be downloaded or cancelled.
			boolean canCache = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(currentFile);

			if (downloadItem != null) {
				boolean canEnable = canCache && canDownload(currentFile);
				if (downloadItem.isVisible() != canEnable) {
					downloadItem.setVisible(canEnable);
					itemsChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				// Cancel shows here only while the file is DOWNLOADING. onPrepareOptionsMenu also
				// allows QUEUED through isQueued.
				boolean canEnable = canCache
						&& (cacheService != null && cacheService.getStatus(
								currentFile) == CacheState.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != canEnable) {
					cancelDownloadItem.setVisible(canEnable);
					itemsChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean canEnable = audioItem != null && audioItem.isRemote()
						&& cacheService.isDownloaded(getCurrentFile());
				if (deleteItem.isVisible() != canEnable) {
					deleteItem.setVisible(canEnable);
					itemsChanged = true;
				}
			}

		} else {
			// Without a cache service or a playlist, all three cache items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				itemsChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				itemsChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				itemsChanged = true;
			}
		}

		// supportInvalidateOptionsMenu makes the menu be prepared again.
		if (itemsChanged) {
			supportInvalidateOptionsMenu();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Views are looked up after super.onCreate, which runs the setContentView hook of this
		// class.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25970_activity_title);

		// The play and pause buttons and their container are registered for context menus, so a
		// long press opens the menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// -1 marks the field as unset, so the lookup runs only once per instance.
		if (themeColor == -1) {
			themeColor = ActivityIds
					.getId(this,
							"com.mivorio.dev245803.app668938.Podcast25970");
		}

		// playlist has not been assigned yet in a fresh instance, so this showItem and the intent
		// block below are skipped. onStart then shows the restored or requested track.
		if (savedInstanceState != null) {

			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showItem(trackIndex);
			}

		}

		if (playlist != null && trackIndex == -1) {

			Intent intent = getIntent();

			if (intent != null) {
				// This local shadows the trackIndex field. showItem sets the field only if the
				// index has an item.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25970_PlaylistManager.getCurrentPlaylist();
				showItem(trackIndex);

			}

		}

		// AdManager fills the contentAdLayout container.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The theme-derived tint applies first. onToolbarSwatchReady may later replace it with the
		// swatch's text color.
		applyToolbarColor(-1);

	}

	@Override
	protected void onToolbarSwatchReady(int bodyColor, int textColor) {

		// -1 means no body color. The two header areas then keep their layout background, but the
		// text color is still applied.
		if (bodyColor != -1) {
			swatchColor = bodyColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null)
				view.setBackgroundColor(swatchColor);
			view = (LinearLayout) findViewById(R.id.episode_header);
			if (view != null)
				view.setBackgroundColor(swatchColor);
		}

		// A textColor of -1 also falls back to the theme color inside applyToolbarColor.
		applyToolbarColor(textColor);

	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {

			// If the service reference from the binder comes back null, the rest is skipped and
			// serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) rawBinder)
					.serviceRef.get();

			if (audioService != null) {

				serviceBound = true;

				// Update the playback controls
				syncPlaybackState();

				// There are three cases. The service playlist may match ours, and then its
				// instance is adopted. It may be a different list, and then ours replaces it only
				// when it is not Preparing, Playing or Paused, so other playback is not
				// interrupted. It may be empty or null, and then ours is installed.
				if (playlist != null) {

						Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null
							&& servicePlaylist.size() != 0) {

						// Adopting the service's instance makes getCurrentIndex and playbackState
						// read the player's live values.
						if (playlist.isSameAs(servicePlaylist)) {

							playlist = servicePlaylist;

						} else {

								// The state comes from the service's playlist object, not from the
								// service itself.
								AudioService.PlaybackState playerState = servicePlaylist.playbackState;

							if (playerState != AudioService.PlaybackState.Preparing
									&& playerState != AudioService.PlaybackState.Playing
									&& playerState != AudioService.PlaybackState.Paused) {

								// Playlist is stopped
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}

					} else {
						// The service has no usable list, so this one becomes its playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Make sure the menu is current
					supportInvalidateOptionsMenu();

					// Playback paused on the shown track resumes the blinking of the current time,
					// matching the Paused branch in showItem.
					if (audioService != null
							&& playlist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == AudioService.PlaybackState.Paused) {

						AudioItem audioItem = playlist.getCurrentItem();

						if (audioItem != null
								&& audioItem.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}

					}

				} else {

						// With no playlist of its own, the activity adopts the service's only if
						// it is non-empty and was started by player type 2 from this class. The
						// class name must equal ownerClassName or contain ownerName.
						Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null) {

						if (servicePlaylist.size() > 0) {

							if (audioService.getPlayerType() == 2) {

								String activityClassName = getClass().getName();

								if (activityClassName
										.equals(servicePlaylist.ownerClassName)
										|| activityClassName
												.contains(servicePlaylist.ownerName)) {

									// The adopted list's current index becomes the shown episode.
									playlist = servicePlaylist;

									showItem(playlist.getCurrentIndex());

								}
							}
						}
					}
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// serviceBinding is left as it is here. onStop still calls unbindService because
			// serviceBinding stays true.
			serviceBound = false;
			audioService = null;

		}
	};

	@Override
	protected void setContentView() {
		// All views looked up in this class come from this layout.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Only the header title is set when the cache service is unbound or there is no playlist;
		// every entry depends on both.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {

			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {

				AudioItem audioItem = playlist.getItem(trackIndex);

				// Remote items not yet downloaded get the download and stream options. Local or
				// cached items get the plain play, pause and stop options in the else branch.
				boolean canCache = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(getCurrentFile());

				if (canCache) {

					// The download entries also need downloadEnabled, which is false unless
					// changed.
					if (downloadEnabled && canDownload(getCurrentFile())) {
						addMenuItem(menu, ITEM_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, ITEM_ID_DOWNLOAD, R.string.audio_context_menu_download);
					}

					// Cancel covers both QUEUED and DOWNLOADING here.
					if (isQueued(getCurrentFile())) {
						addMenuItem(menu, ITEM_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					String file = getCurrentFile();

					CacheState cacheState;

					// cacheState is assigned in the first comparison, and short-circuit evaluation
					// guarantees that assignment before the later comparisons read it. Stream is
					// offered unless the file is streaming, downloading, downloaded, playing or
					// paused.
					boolean canStream = cacheService != null &&
							(cacheState = cacheService
									.getStatus(file)) != CacheState.STREAMING
							&& cacheState != CacheState.DOWNLOADING
							&& cacheState != CacheState.DOWNLOADED
							&& cacheState != CacheState.PLAYING
							&& cacheState != CacheState.PAUSED;
					if (canStream) {
						addMenuItem(menu, ITEM_ID_STREAM, R.string.audio_context_menu_stream);
					}

					// Pause needs the shown track to be current and actually playing. Stop also
					// accepts a paused player.
					if (isCurrentTrackPlaying()) {

						if (audioService != null && audioService.isPlaying()) {
							addMenuItem(menu, ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
						}

					}

					if (isCurrentTrackPlaying()) {

						if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, ITEM_ID_STOP, R.string.audio_context_menu_stop);
						}

					}

				} else {

					// Play is offered unless the shown track is the one playing now.
					if (audioService != null) {

						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, ITEM_ID_PLAY, R.string.audio_context_menu_play);
						}

						if (isCurrentTrackPlaying()) {

							if (audioService != null && audioService.isPlaying()) {
								addMenuItem(menu, ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
							}

						}

						if (isCurrentTrackPlaying()) {

							if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
								addMenuItem(menu, ITEM_ID_STOP, R.string.audio_context_menu_stop);
							}

						}
					} else {
						// With audioService null, isCurrentTrackPlaying is false, so the condition
						// short-circuits before audioService is used and Play is always added.
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, ITEM_ID_PLAY, R.string.audio_context_menu_play);
						}

					}

				}

				// This reads the seekBar field directly, so after onStop clears it, Rewind is not
				// offered until some lookup fills it again.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, ITEM_ID_RESET, R.string.audio_context_menu_rewind);
				}

				// Delete is offered for any downloaded file, whatever branch was taken above.
				if (cacheService.isDownloaded(getCurrentFile())) {
					addMenuItem(menu, ITEM_ID_DELETE, R.string.audio_context_menu_delete);
				}

			}

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = false;

		// Each id this class handles returns true. Other ids go to the superclass in the default
		// case.
		int id = item.getItemId();

		switch (id) {

		// Play uses the preferred mode, and Stream forces STREAM for this one request.
		case ITEM_ID_PLAY: {

			result = true;

			playItem(playMode);

			break;

		}

		case ITEM_ID_STREAM: {

			result = true;

			playItem(PlayMode.STREAM);

			break;

		}

		case ITEM_ID_CANCEL_DOWNLOAD: {

			result = true;

			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}

			break;

		}

		// With the cache bound, download(file, false, false) runs directly. Otherwise the DOWNLOAD
		// intent carries the same choice with AUTOPLAY false, so the file is only cached.
		case ITEM_ID_DOWNLOAD: {

			result = true;

			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {

				Intent downloadIntent = new Intent(
						"com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());

				downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);

				startService(downloadIntent);
			}

			break;

		}

		// Like DOWNLOAD, but with autoplay on. The cache's DOWNLOADED broadcast then starts
		// playback in AudioCacheServiceReceiver.
		case ITEM_ID_DOWNLOAD_AND_PLAY: {

			result = true;

			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, true);
			} else {

				Intent downloadIntent = new Intent(
						"com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());

				downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);

				startService(downloadIntent);
			}

			break;

		}

		case ITEM_ID_PAUSE: {

			// pausePlayback repeats this check itself, so the outcome is the same with or without
			// it.
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}

			result = true;

			break;

		}

		case ITEM_ID_STOP: {

			result = true;

			// Stop is sent only while the service is playing this activity's playlist, on any
			// track.
			if (isPlayingOwnPlaylist()) {
				Intent serviceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);

				startService(serviceIntent);
			}

			break;

		}

		case ITEM_ID_RESET: {

			result = true;

			// The service seeks to 0 at once. The cache position is cleared for the playlist's
			// current item, which may not be the shown track. The seek bar is reset only when the
			// shown track is the current one.
			if (isPlayingOwnPlaylist()) {

				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setPosition(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			break;

		}

		// Deletion is confirmed later by the cache's DELETED broadcast, which shows the status and
		// a toast.
		case ITEM_ID_DELETE: {

			result = true;

			if (cacheService != null) {

				cacheService.deleteCachedFile(getCurrentFile());

			} else {

				Intent deleteIntent = new Intent(
						"com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				deleteIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());

				startService(deleteIntent);

			}

			break;

		}

		default: {

			// |= keeps the result of the superclass handler, since result is still false here.
			result |= super.onContextItemSelected(item);

			break;

		}

		}

		return result;

	}

	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {

			// setIntent makes a later getIntent, as in onStart, see this new request.
			setIntent(intent);

			// A null playlist from the manager keeps the one already held.
			Playlist freshPlaylist = Podcast25970_PlaylistManager
					.getCurrentPlaylist();

			if (freshPlaylist != null) {
				playlist = freshPlaylist;
			}

			// Without a TRACK_INDEX extra, the shown episode stays as it was.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				showItem(trackIndex);
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let onPrepareOptionsMenu and the update helpers change visibility
		// without looking the items up again.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When canShare is false, the share item is removed from the inflated menu instead of
		// being hidden.
		if (canShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The inflater is passed on together with the menu to the base class's version of this
		// method.
		return super.onCreateOptionsMenu(inflater, menu, true);

	}

	/**
	 * The share text has the form "title (artist, album, date) uri", and missing parts are
	 * skipped. For example, title "Ep 1" with artist "Host", album "News" and no date gives "Ep
	 * 1 (Host, News) " followed by the uri. The date is added only if DateParser can read it.
	 * Without a playlist, the activity title is shared instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Share, go-to-current, stop, rewind and the cache items are handled here. Unknown ids go
		// to the superclass.
		boolean result = false;

		int id = item.getItemId();

		switch (id) {

		case R.id.share: {

			result = true;

			String nowPlayingText = "";

			// Shared instead of episode details when there is no playlist.
			String activityTitle = getTitle().toString();

			boolean hasDescription = false;

			if (playlist != null) {

				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {

					String line1Text = audioItem.title;
					String line2Text = audioItem.artist;
					String line3Text = audioItem.album;
					String line4Text = audioItem.date;

					boolean hasLine2 = line2Text != null
							&& line2Text
									.length() > 0;
					boolean hasLine3 = line3Text != null
							&& line3Text
									.length() > 0;
					boolean hasLine4 = line4Text != null
							&& line4Text
									.length() > 0;

					// With only a title, the text is the bare title with no parentheses, for
					// example "Ep 1 " followed by the uri.
					hasDescription = hasLine2 || hasLine3 || hasLine4;

					if (!hasDescription) {

						nowPlayingText = line1Text;

					} else {

						if (hasLine2) {
							nowPlayingText = line1Text + " ("
									+ line2Text;

							if (hasLine3) {
								nowPlayingText += ", " + line3Text;
							}

							if (hasLine4) {

								// An unparseable date is left out. The parentheses still close
								// after the artist and album.
								Date date = DateParser.parse(line4Text);

								if (date != null) {

									nowPlayingText += ", "
											+ DateUtils
													.formatDateTime(
															Podcast25970_Episode.this,
															date.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}

							}

						} else if (hasLine3) {

							nowPlayingText = line1Text + " ("
									+ line3Text;

							if (hasLine4) {

								Date date = DateParser.parse(line4Text);

								if (date != null) {

									nowPlayingText += ", "
											+ DateUtils
													.formatDateTime(
															Podcast25970_Episode.this,
															date.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}

							}

						} else {

							// Only the date is present. An unparseable date leaves empty
							// parentheses: title "Ep 1" with date "xyz" gives "Ep 1 ()" and then a
							// space and the uri.
							nowPlayingText = line1Text + " (";

							if (hasLine4) {

								Date date = DateParser.parse(line4Text);

								if (date != null) {

									nowPlayingText += DateUtils
											.formatDateTime(
													Podcast25970_Episode.this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}

							}

						}

						nowPlayingText += ")";

					}

					// A null audioItem with a playlist leaves the text empty, and only the
					// listening_to wrapper is shared.
					nowPlayingText += " ";

					nowPlayingText += audioItem.uri;

				}
			} else {
				nowPlayingText = activityTitle;
			}

			Intent sendIntent = new Intent();

			sendIntent.setAction(Intent.ACTION_SEND);

			sendIntent.setType("text/plain");

			// The text goes into the listening_to format string, and the chooser of the target app
			// is left to ACTION_SEND.
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, nowPlayingText));

			startActivity(sendIntent);

			break;

		}

		case R.id.goto_current_track: {

			result = true;

			if (playlist != null) {

				// The playlist's current index is the player's, when onServiceConnected adopted
				// the service's instance. -1 means nothing is current and is reported with a
				// toast.
				int currentTrackIndex = playlist.getCurrentIndex();

				if (currentTrackIndex != -1) {

					showItem(currentTrackIndex);

				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			break;

		}

		case R.id.preferences: {

			result = true;

			Intent intent = new Intent(Podcast25970_Episode.this,
					PodcastPreferences.class);

			startActivity(intent);

			break;
		}

		case R.id.stop: {

			result = true;

			// Same rule as the context menu Stop: only while the service plays this playlist.
			if (isPlayingOwnPlaylist()) {

				Intent serviceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);

				startService(serviceIntent);
			}

			break;
		}

		case R.id.rewind: {

			result = true;

			// Same steps as the context menu Rewind. The cache position of the playlist's current
			// item is cleared, and the seek bar only when the shown track is current.
			if (isPlayingOwnPlaylist()) {

				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setPosition(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			break;
		}

		case R.id.download: {

			result = true;

			// AUTOPLAY false, so a completed download only updates the status to DOWNLOADED.
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {

				Intent downloadIntent = new Intent(
						"com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());

				downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);

				startService(downloadIntent);
			}

			break;

		}

		case R.id.cancel_download: {

			result = true;

			// Without a bound cache service, cancel does nothing. No intent form is sent.
			if (cacheService != null) {

				cacheService.cancelDownload(getCurrentFile());

			}

			break;

		}

		case R.id.delete: {

			result = true;

			if (cacheService != null) {

				cacheService.deleteCachedFile(getCurrentFile());

			} else {

				Intent deleteIntent = new Intent(
						"com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				deleteIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
						getCurrentFile());

				startService(deleteIntent);

			}

			break;

		}

		default: {

			// |= keeps the superclass result, since result is still false here.
			result |= super.onOptionsItemSelected(item);

			break;

		}

		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Initialize the menu

		if (gotoCurrentTrackItem != null) {
			// Go-to-current is shown only while the service plays this playlist on a valid track
			// other than the shown one.
			if (playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean canEnable = currentTrackIndex != -1
						&& currentTrackIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(canEnable);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Unlike updateCacheMenuItems, this branch also requires downloadEnabled. With it false,
		// all three cache items are hidden on every preparation.
		if (downloadEnabled && cacheService != null && playlist != null) {

			String currentFile = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean canCache = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(currentFile);

			if (downloadItem != null) {
				boolean canEnable = canCache && canDownload(currentFile);
				downloadItem.setVisible(canEnable);
			}

			if (cancelDownloadItem != null) {
				// isQueued accepts QUEUED as well as DOWNLOADING, so cancel can show before bytes
				// arrive.
				boolean canEnable = canCache && isQueued(currentFile);
				cancelDownloadItem.setVisible(canEnable);
			}

			if (deleteItem != null) {
				boolean canEnable = audioItem != null && audioItem.isRemote()
						&& cacheService.isDownloaded(getCurrentFile());
				deleteItem.setVisible(canEnable);
			}

		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		// The base class gets the menu last, after visibility is settled.
		return super.onPrepareOptionsMenu(menu);

	}

	private void showStatus(String statusText) {

		// Shows free text in the status line, unlike setStatusText, which maps a CacheState to its
		// label. The field lookup is shared with setStatusText.
		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}

		if (this.statusText != null) {

			this.statusText.setText(statusText);

		}

	}

	private void updateDownloadProgress(String file) {

		if (cacheService != null) {

			// Despite the method name, the value is the cache's saved playback position in
			// milliseconds, not bytes. It moves the seek bar and the current time label.
			int progress = cacheService.getSavedPosition(file);

			// Zero means no saved position, and the seek bar then keeps whatever it showed before.
			if (progress > 0) {

				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}

			}

		}

	}

	private void updateCacheState(String file) {

		// Nothing changes while the cache service is unbound.
		if (cacheService != null) {
			CacheState cacheState = cacheService.getStatus(file);
			setStatusText(cacheState);
		}
	}

	private void setCurrentTime(String text) {

		// The field lookup is shared with the blink timer, which only toggles the view once this
		// has found it.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}

	}

	private void resetSeekBar() {

		// Resets to the start and shows "0:00" even when the seek bar view is missing.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");

	}

	// Brings the seek bar, times and controls in line with the audio service
	private void syncPlaybackState() {

		// Always looks the view up again, replacing any cached reference, since this runs after
		// reconnects and restarts.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {

			// True when the service is on this playlist and on the shown track, whatever its play
			// state.
			boolean isCurrent = playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;

			// Live values come from the service only when it is prepared on the shown track.
			// Otherwise the cache's saved position is shown.
			if (audioService.isPrepared() && isCurrent) {

				// The service's duration replaces the max that showItem derived from the item's
				// duration in seconds.
				seekBar.setMax(audioService.getDuration());

				int seekPosition = audioService.getPosition();

				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// progressUpdater refreshes the position once per second and reposts itself
					// while the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {

				AudioItem audioItem;

				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}

				if (cacheService != null && audioItem != null) {

					// A saved position lets the bar show where playback will resume before
					// anything starts.
					int seekPosition = cacheService.getSavedPosition(audioItem.uri);

					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

				} else {
					// Without a cache or item, only the bar is zeroed and the time label is left
					// as it was.
					seekBar.setProgress(0);
				}

			}

			// The listener is replaced on every sync. Only user drags act: they seek the service
			// when the shown track is current, and they always save the position, which playItem
			// later sends as SEEK_TO.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

					if (fromUser && audioService != null) {

						if (playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (cacheService != null) {
							cacheService.setPosition(getCurrentFile(), progress);
						}

					}

				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});

			// The controls show pause only when the service is playing the shown track.
			updateControls(audioService.isPlaying() && isCurrent);

		}

	}

	/**
	 * An index with no item changes nothing. The date is relative, and the raw date is shown
	 * when it cannot be parsed. The track line is 1-based: index 2 of 10 shows "3 of 10". The
	 * service state then drives the controls and the status.
	 */
	private void showItem(int trackIndex) {

		if (playlist != null) {

			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {

				// The field is set before the views are filled, so helpers called below, such as
				// getCurrentFile, use the new index.
				this.trackIndex = trackIndex;

				String titleText = audioItem.title;
				String descriptionText = audioItem.description;

				String artistText = audioItem.artist;
				String dateText = "";

				// A null or empty date leaves dateText empty, and the date view is then hidden.
				if (audioItem.date != null
						&& audioItem.date.length() > 0) {
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();

					if (date != null) {
						// Relative to now with minute resolution and abbreviated units and months.
						dateText = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					} else {
						dateText = audioItem.date;
					}

				}

			TextView titleView = (TextView) findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(titleText);
			}

			TextView trackView = (TextView) findViewById(R.id.track_text);
			// Index 2 in a playlist of 10 gives x_of_y the values 3 and 10.
			if (this.trackIndex != -1 && playlist != null) {
				String trackText = getString(R.string.x_of_y,
						(this.trackIndex + 1),
						playlist.size());
				if (trackView != null) {
					trackView.setText(trackText);
					trackView.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackView != null) {
					trackView.setVisibility(View.GONE);
				}
			}

			TextView dateView = (TextView) findViewById(R.id.date_text);
			if (dateText != null && dateText.length() > 0) {
				if (dateView != null) {
					dateView.setText(dateText);
					dateView.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}
			}

			TextView descriptionView = (TextView) findViewById(R.id.description_text);
			if (descriptionView != null) {
				// A null description shows the no_description string. An empty one is shown as
				// empty text.
				if (descriptionText != null) {
					descriptionView.setText(descriptionText);
				} else {
					descriptionView.setText(getString(R.string.no_description));
				}
			}

			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) findViewById(R.id.artist_text);
			// The heading, the divider line and the text are shown or hidden together.
			if (artistText != null && artistText.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(artistText);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}

			// The status line comes from the cache first. The service state below may override it.
			updateCacheState(audioItem.uri);

			int trackDuration = audioItem.duration;

			// The item's duration is in seconds and the seek bar works in milliseconds. For
			// example, 1800 seconds gives a max of 1,800,000. A duration of 0 leaves both the max
			// and the total time unchanged.
			if (trackDuration > 0) {
				setTotalTime(TimeFormatter.formatSeconds(trackDuration));
				if (getSeekBar() != null) {
					seekBar.setMax(trackDuration * 1000);
				}
			}
			// The saved resume position is applied after the max is set, so it is not clamped by
			// an old max.
			updateDownloadProgress(audioItem.uri);

			// Both menu helpers invalidate the menu only when some visibility actually changed.
			updateGotoItem();
			updateCacheMenuItems();

			if (audioService != null) {

				boolean isCurrent = isCurrentTrackPlaying();

				boolean playing = isCurrent && audioService.isPlaying();

				updateControls(playing);

				// A null state for a track that is not current skips every branch below, after the
				// controls are set to not playing and the blink is stopped.
				AudioService.PlaybackState state = isCurrent ? audioService.getState() : null;

				if (!isCurrent) {
					stopBlink();
				}

				// These branches mirror the STATE_CHANGED handling in AudioServiceReceiver, so
				// opening an episode and receiving a broadcast give the same display.
				if (state == AudioService.PlaybackState.Playing) {
					syncPlaybackState();
					stopBlink();
					setStatusText(getCacheState(getCurrentFile(), CacheState.PLAYING));
				} else if (state == AudioService.PlaybackState.Paused) {
					startBlink();
					setStatusText(CacheState.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlink();
					setStatusText(getCacheState(getCurrentFile(), CacheState.STOPPED));
				} else if (state == AudioService.PlaybackState.Preparing) {
					// A remote item without a cached copy shows "buffering" while the player
					// prepares. A cached one keeps the cache status.
					stopBlink();
					if (playlist != null) {
						audioItem = playlist.getItem(this.trackIndex);
						if (audioItem != null && audioItem.isRemote()) {
							if (cacheService == null
									|| !cacheService.isDownloaded(audioItem.uri))
								showStatus(getString(R.string.buffering));
						}
					}
				}

			}

			// The string is built from ActivityIds.getName with themeColor.
			StringBuilder buffer = new StringBuilder("Podcast (");
			buffer.append(ActivityIds.getName(Podcast25970_Episode.this, themeColor))
					.append(")");

		}

		}

	}

	private void setTotalTime(String text) {

		// The view is found on first use and kept in the field.
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);

		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}

	}

	private void updateGotoItem() {

		if (gotoCurrentTrackItem != null) {

			boolean isVisible = gotoCurrentTrackItem.isVisible();

			// Visible only while the service plays this playlist and its current index differs
			// from the shown track.
			boolean canShow = audioService != null && trackIndex != -1
					&& isPlayingOwnPlaylist()
					&& (playlist != null && playlist
							.getCurrentIndex() != trackIndex);

			// The menu is invalidated only on a real change, since this runs on every showItem and
			// every Playing broadcast.
			if (isVisible != canShow) {

				gotoCurrentTrackItem.setVisible(canShow);
				supportInvalidateOptionsMenu();

			}

		}

	}

	private int getSeekPosition() {
		// Milliseconds, or 0 when the seek bar cannot be found.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate and shown in onStart once the playlist is loaded.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// The playlist is fetched only once per instance, since later starts keep the one already
		// held.
		if (playlist == null) {
			playlist = Podcast25970_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25970_PlaylistManager
					.getCurrentPlaylist();
		}

		if (playlist != null) {

			// A restored or previously shown index wins over the launching intent's TRACK_INDEX.
			if (trackIndex != -1) {

				showItem(trackIndex);

			} else {

				Intent intent = getIntent();

				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1) {
						showItem(trackIndex);
					}

				}

			}

		}

		// Read on every start, so a preference change made meanwhile applies to the next Play.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with a START action rather than PLAY, so binding alone does not begin playback.
		// serviceBinding guards against a second bind while the first is pending.
		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent startIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null,
					getApplicationContext(), AudioService.class);

			startIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
					2);

			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);

		}

		// Bind to the AudioCacheService
		if (!cacheBound && !cacheBinding) {
			// The cache binding uses its own pair of flags. Its connection loads the cache file
			// named in onStop's save.
			cacheBinding = true;
			bindService(
					new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null after onStop, so every start registers a fresh receiver.
		// None of them receives broadcasts while the activity is stopped.
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");

			intentFilter
					.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");

			intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");

			intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");

			intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");

			// The category is added to each filter. Broadcasts must carry this category to match.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);

		}

		// Download progress comes from the downloader's own broadcasts, separate from the cache's
		// status broadcasts below.
		if (fileDownloaderReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");

			intentFilter
					.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");

			intentFilter
					.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");

			intentFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, intentFilter);

		}

		if (cacheServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");

			intentFilter
					.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");

			intentFilter
					.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");

			intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");

			intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");

			intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");

			intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");

			intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				registerReceiver(cacheServiceReceiver, intentFilter);

		}

		// audioService is null on a first start and after onStop, so this call does nothing then.
		// onServiceConnected calls it again once bound.
		syncPlaybackState();

	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onStop() {

		super.onStop();

		// The cache is saved to the same file that cacheServiceConnection loads, either directly
		// or through a SAVE_CACHE intent when unbound.
		if (cacheService != null) {
			cacheService.saveCache("Podcast25970_cache.dat");
		} else {
			Intent saveCacheIntent = new Intent(
					"com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);

			saveCacheIntent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME",
					"Podcast25970_cache.dat");

			startService(saveCacheIntent);
		}

		// Unbinding also happens while a bind is pending, since bindService was already called.
		// The flags are cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		// Every receiver registered in onStart is unregistered and cleared, so the next onStart
		// registers it again.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Dropping the cached views makes lookups after a restart find the current view objects.
		statusText = null;

		seekBar = null;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the pause blinking so the timer does not keep running after the activity is gone.
		blinkTimer.stop();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Reacts to the player's state, position, track and error broadcasts. The
			// NOW_PLAYING_TEXT_CHANGED action is accepted and ignored.
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED"
					.equals(action)) {

				String state = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
				// Missing player type extras read as 0, which never matches 2.
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent
						.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");

				// A state change counts only for player type 2 when the current item equals the
				// playlist item at the shown index. Any other state change, such as another track
				// starting, resets the seek bar and controls to not playing.
				if (playerType == 2
						&& playlist != null && currentItem != null
						&& playlist
								.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {

					// The STATE extra must be the exact name of an AudioService.PlaybackState constant.
					// valueOf throws on an unknown name and on null.
					AudioService.PlaybackState playerState = AudioService.PlaybackState
							.valueOf(state);

					// The controls follow the state before the status line is updated.
					updateControls(playerState == AudioService.PlaybackState.Playing);

					if (playerState == AudioService.PlaybackState.Playing) {
						syncPlaybackState();
						stopBlink();
						setStatusText(getCacheState(getCurrentFile(), CacheState.PLAYING));
					} else if (playerState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheState.PAUSED);

					} else if (playerState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatusText(getCacheState(getCurrentFile(), CacheState.STOPPED));
					} else if (playerState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist
									.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote()) {
								if (cacheService == null
										|| !cacheService.isDownloaded(audioItem.uri))
									showStatus(getString(R.string.buffering));
							}
						}
					}

					// A track starting to play may change whether go-to-current should show.
					if (playerState == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}

				} else {
					// Only the shown controls are reset. The cache's saved position for the
					// episode is left as it is.
					resetSeekBar();
					updateControls(false);
					stopBlink();
				}

			} else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED"
					.equals(action)) {

				// A position for a file other than the shown one is ignored.
				String file = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");

				if (isCurrentFile(file)) {

					// The position in milliseconds moves the bar and is saved, so the cache keeps
					// the last reported point for resuming.
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					if (cacheService != null) {
						cacheService.setPosition(file, seekPosition);
					}

				}

			} else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				// Do nothing for now

			} else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED"
					.equals(action)) {

				// The player moved to another track, and the screen follows it. showItem ignores
				// an index with no item.
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
						-1);

				if (trackIndex != Podcast25970_Episode.this.trackIndex) {

					showItem(trackIndex);

				}

			} else if ("com.mivorio.dev245803.app668938.broadcast.ERROR"
					.equals(action)) {

				// Errors change the status only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}

			}

		}

	}

	// Class for interacting with the main AudioService interface
	private AudioService audioService;
	/**
	 * True once onServiceConnected got a service. Cleared in onStop and on disconnect.
	 */
	private boolean serviceBound;
	/**
	 * True from the moment bindService is called until onStop. It stops onStart and startAndBind
	 * from binding twice.
	 */
	private boolean serviceBinding;

	/**
	 * Non-null only between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Null while unbound. Most cache-dependent helpers then fall back to defaults or to intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Plays the same role for the cache binding as serviceBinding does for the audio binding.
	 */
	private boolean cacheBinding;

	/**
	 * Once the cache is bound, its state file is loaded and the shown episode's status, resume
	 * position and menu items are refreshed.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {

			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder)
					.serviceRef.get();

			// Marked bound even if the service reference is null, and then the refresh below is
			// skipped.
			cacheBound = true;

			if (cacheService != null) {

				// Same filename as saveCache in onStop and as the LOADED check in
				// AudioCacheServiceReceiver.
				cacheService
						.loadCache("Podcast25970_cache.dat");

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {

						updateCacheState(audioItem.uri);

						if (audioService != null) {

							// When the player is on the shown track, syncPlaybackState owns the
							// seek bar, so the saved cache position is applied only for other
							// tracks.
							boolean isCurrent = playlist
									.isSameAs(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;

							if (!isCurrent) {
								updateDownloadProgress(audioItem.uri);
							}

						} else {
							updateDownloadProgress(audioItem.uri);
						}

					}

					// Runs whenever there is a playlist, even if no item is found at the index, so
					// the cache items get hidden.
					updateCacheMenuItems();

				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			cacheBound = false;
			cacheService = null;

		}
	};

	/**
	 * Flips on each tick of the blink timer, so the time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	// Blinks the current time while playback is paused
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {

		@Override
		public void run() {

			// Nothing blinks until setCurrentTime has found the time view.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Called on Paused states from showItem, the STATE_CHANGED receiver and onServiceConnected.
	 */
	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlink() {
		// After stopping, the time view is made visible again so it is not left hidden mid-blink.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posted by syncPlaybackState. It copies the service position to the bar about once per
	 * second.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (seekBar != null && audioService != null) {

				// When the service is neither playing nor paused, the runner ends without
				// reposting.
				if (audioService.isPlaying() || audioService.isPaused()) {

					// Positions of other tracks are not shown, though the runner keeps reposting
					// while the service plays.
					boolean isCurrent = playlist != null
							&& playlist.isSameAs(
									audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;

					if (isCurrent) {

						int seekPosition = audioService.getPosition();

						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatMillis(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}

					}

					// A paused player gets one final update and no further reposts.
					if (audioService.isPlaying()) {
						// Repeat 1000 ms from now
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Handles download progress for the shown file. Byte counts are longs and are narrowed with
	 * TimeFormatter.toProgressValue for the int-based ProgressBar. When the total size is unknown
	 * (0 or less), only the byte count is shown. The bar hides itself once progress reaches the size.
	 * For example, 5,242,880 of 10,485,760 bytes shows half a bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// PROGRESS, CANCELLED and ERROR are handled for the shown file. DOWNLOADED is in the
			// filter but has no branch, since the cache receiver handles completion.
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				// Broadcasts for other files are ignored, since getCurrentFile is the shown
				// episode's uri.
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {

					long progress = intent.getLongExtra(
							"com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0);

					long size = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.TOTAL_BYTES",
							0);

					// Only a known size drives the progress bar.
					if (size > 0) {

						showStatus(TimeFormatter
								.formatProgress(context, progress, size,
										context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both values are narrowed the same way before they reach the int-based
						// ProgressBar.
						int progress32 = TimeFormatter
								.toProgressValue(progress);
						int size32 = TimeFormatter.toProgressValue(size);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(size32);
							downloadProgress.setProgress(progress32);
							// The bar hides itself once the download is complete, so it does not
							// stay full on screen.
							downloadProgress.setVisibility(progress32 < size32 ? View.VISIBLE : View.GONE);
						}

					} else {
						// An unknown size shows only the byte count so far, and the progress bar
						// is not touched.
						showStatus(TimeFormatter.formatSize(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}

					// Download activity can change which cache menu items apply.
					updateCacheMenuItems();

				}

			} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				// A cancellation of the shown file shows CANCELLED and hides the bar.
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {

					setStatusText(CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateCacheMenuItems();

				}

			} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR"
					.equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {

					String errorMessage = intent
							.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");

					// A message from the downloader is shown in the error_message format. Without
					// one, the generic ERROR label appears.
					if (errorMessage != null && errorMessage.length() > 0) {

						showStatus(context.getString(
								R.string.error_message,
								errorMessage));

					} else {
						setStatusText(CacheState.ERROR);
					}

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateCacheMenuItems();

				}

			}

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Keeps the status line, progress bar and menu in step with the cache service, for the
			// shown file only, except for LOADED.
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED"
					.equals(action)) {

				String filename = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");

				// Only a load of this screen's cache file refreshes the menu items.
				if (filename != null && filename
						.equals("Podcast25970_cache.dat")) {

					updateCacheMenuItems();

				}

			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {

				// A download starting for the shown file updates the menu, for example to offer
				// cancel.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {
					updateCacheMenuItems();
				}

			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {

				// A finished download and a file already in the cache are handled the same way.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {

					// The download bar is hidden for either case.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateCacheMenuItems();

					// In both branches below, the cache entry records the service's current
					// position when the service is prepared on this track. Otherwise, -1 stays and
					// only the state is written.
					boolean isAutoPlay = intent
							.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);

					if (isAutoPlay) {

						// Autoplay sends PLAY for the shown trackIndex with player type 2 and
						// shows PLAYING ahead of the player's own state broadcast.
						Intent startIntent = new Intent(
								"com.mivorio.dev245803.app668938.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);

						setStatusText(CacheState.PLAYING);

						if (cacheService != null && fromUri != null
								&& playlist != null) {

							int currentPosition = -1;

							// A position is read only when the service is prepared on the shown
							// track. Otherwise currentPosition stays -1.
							if (isCurrentTrackPlaying() && audioService.isPrepared()) {
								currentPosition = audioService
										.getPosition();
							}

							if (currentPosition != -1) {
								cacheService.setPositionAndState(
										fromUri,
										currentPosition,
										CacheState.PLAYING);
							} else {
								cacheService.setStatus(fromUri,
										CacheState.PLAYING);
							}

						}

						startIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
								trackIndex);

						startIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
								2);

						startAndBind(startIntent);

					} else {

						// Without autoplay, the status shows DOWNLOADED and playback is not
						// started.
						setStatusText(CacheState.DOWNLOADED);

						if (cacheService != null && fromUri != null
								&& playlist != null) {

							int currentPosition = -1;

							if (isCurrentTrackPlaying() && audioService.isPrepared()) {
								currentPosition = audioService
										.getPosition();
							}

							if (currentPosition != -1) {
								cacheService.setPositionAndState(
										fromUri,
										currentPosition,
										CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri,
										CacheState.DOWNLOADED);
							}

						}

					}

				}

			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED"
					.equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {

					showStatus(context
							.getString(R.string.status_deleted));
					// The "deleted" text is shown first. After 4.5 seconds the status switches to
					// the player's or the cache's current state.
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								// PLAYING or PAUSED from the service takes priority over the cache
								// status.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {

										setStatusText(CacheState.PAUSED);

									} else if (cacheService != null) {
										CacheState cacheState = cacheService
												.getStatus(getCurrentFile());
										setStatusText(cacheState);
									}
								} else {
									if (cacheService != null) {
										CacheState cacheState = cacheService
												.getStatus(getCurrentFile());
										setStatusText(cacheState);
									}
								}

								// The delayed refresh also updates the menu, since a deleted file
								// can be downloaded again.
								updateCacheMenuItems();

							}

						}, 4500L);
					}

					// The toast appears at once, with the delayed status refresh posted just
					// before it.
					Toast.makeText(Podcast25970_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();

				}

			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED"
					.equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				// Cache cancellations of the shown file show CANCELLED and refresh the menu.
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {

					setStatusText(CacheState.CANCELLED);

					updateCacheMenuItems();

				}

			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR"
					.equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");

				// Like the downloader's ERROR: a message is shown in the error_message format when
				// present, and the generic label otherwise.
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFile())) {

					String errorMessage = intent
							.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {

						showStatus(context.getString(
								R.string.error_message,
								errorMessage));

					} else {

						setStatusText(CacheState.ERROR);

					}

					updateCacheMenuItems();

				}

			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");

				// STATUS_CHANGE names its file in the FILE extra, not FROM_URI.
				if (file != null && file.length() > 0
						&& file.equals(getCurrentFile())) {

					String status = intent
							.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");

					if (status != null) {

						// valueOf needs the exact name of a CacheState constant and throws on any
						// other name.
						CacheState cacheState = CacheState
								.valueOf(status);

						setStatusText(cacheState);

						updateCacheMenuItems();

					}

				}

			}

		}

	}

}
