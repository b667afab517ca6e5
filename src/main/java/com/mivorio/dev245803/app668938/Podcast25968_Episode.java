/*
 * Shows one podcast episode from the current playlist and controls its playback and download
 * through two bound services, one for audio and one for the audio cache. onStart binds both
 * services and registers three broadcast receivers; onStop saves the cache file, unbinds and
 * unregisters them, so the service fields are only non-null between those calls, and only once the
 * connections have fired. loadTrack fills the episode views for a track index and syncs the
 * buttons, seek bar and status with the audio service. startPlayback chooses between playing a
 * local or downloaded copy, streaming, or starting a download that plays when done. Broadcasts
 * about the track shown then update the status text, download progress, seek bar and menu
 * visibility.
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
import android.os.Build;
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
import com.mivorio.dev245803.app668938.CacheItem.CacheState;

import java.util.Date;

public class Podcast25968_Episode extends MivorioActivity {

	// Context menu item ids
	private static final int ACTID_PLAYMENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * onContextItemSelected switches on these ids and hands every other id to the base class, so
	 * they must stay distinct from each other and from any id that the default branch is meant to
	 * reach.
	 */
	private static final int ACTID_PLAYMENU_DOWNLOAD = 12;
	private static final int ACTID_PLAYMENU_CANCEL_DOWNLOAD = 13;
	private static final int ACTID_PLAYMENU_STREAM = 14;
	private static final int ACTID_PLAYMENU_PLAY = 15;
	private static final int ACTID_PLAYMENU_PAUSE = 16;
	private static final int ACTID_PLAYMENU_STOP = 17;
	private static final int ACTID_PLAYMENU_REWIND = 18;
	private static final int ACTID_PLAYMENU_DELETE = 19;

	/**
	 * -1 means "not yet resolved". onCreate fills it from ActivityIds using the class name string,
	 * and only does so while it is still -1.
	 */
	int podcastId;
	/**
	 * Holds the palette color from onToolbarSwatchReady. It paints the controls strip and the
	 * episode header.
	 */
	private int toolbarColor;
	/**
	 * Starts as a white with alpha 0xDF. applyTint replaces it with either a supplied color or the
	 * toolbar theme's text color.
	 */
	private int tintColor;
	/**
	 * Either the playlist manager's current playlist or, after the audio service connects, the
	 * service's own instance when both match, so track indexes are shared with the service.
	 */
	private Playlist playlist;
    /**
     * Index of the episode shown, or -1 when none. It is saved under "Track" and changed only by
     * loadTrack and by restoring that key.
     */
    private int currentTrackIndex;
    /**
     * Set to false by the constructor. While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled;

	/**
	 * These are captured in onCreateOptionsMenu and stay null until the menu is built, so every
	 * updater checks them for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * These views are looked up lazily with findViewById and cached. onStop clears statusTextView
	 * and seekBar so that the next start looks them up again.
	 */
	private TextView statusTextView;
	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private ProgressBar downloadProgressBar;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both listeners are created once. setPlayPauseVisibility swaps them on the buttons container
	 * so that tapping it toggles play and pause.
	 */
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;

	/**
	 * STREAM until onStart reads the default from the podcast preferences on every start.
	 */
	private PlayMode playMode;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceStartRequested marks a
	 * bind already in flight. Checking both stops onStart and startAudioService from binding
	 * twice, and onStop unbinds when either one is set.
	 */
	private boolean serviceBound;
	private boolean serviceStartRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * This pair has the same meaning as the audio pair, but for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Static and false here. Download and cancel entries in the options and context menus appear
	 * only while it is true.
	 */
	private static boolean downloadsEnabled = false;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Used to post the delayed status restore after a DELETED broadcast. It belongs to the thread
	 * that constructs the activity.
	 */
	private final Handler handler = new Handler();

	private boolean statusBlinkOn;
	/**
	 * Started by startBlink while paused and stopped by stopBlink and onDestroy. Each tick flips
	 * the current time view between visible and invisible.
	 */
	private PeriodicTask statusBlinker;

	// Constructor
	public Podcast25968_Episode() {
		// A fresh instance starts with no podcast id, no track, streaming mode and an opaque-ish
		// white tint. onCreate and onStart fill in the real values.
		podcastId = -1;

		currentTrackIndex = -1;
		shareEnabled = false;
		playMode = PlayMode.STREAM;
		tintColor = 0xDFFFFFFF;

		playClickListener = new PlayClickListener();
		pauseClickListener = new PauseClickListener();

		// Blinks the current time while playback is paused
		statusBlinker = new PeriodicTask(new Runnable() {
			public void run() {
				if (timeCurrentView != null) {
					if (statusBlinkOn) {
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					// Flipping after each tick makes successive ticks alternate: if the flag was
					// off, this tick hides the view and the next one shows it.
					statusBlinkOn = !(statusBlinkOn == true);
				}
			}
		});
	}

	/**
	 * Callers that check getSeekBar() != null then use the seekBar field directly. They rely on
	 * this call having filled the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache service's state wins unless it is NONE. With no service, or a NONE state, the
	 * default is returned; for example, a null service and default PLAYING give PLAYING.
	 */
	private CacheState cacheStateOr(String uri, CacheState defaultState) {
		CacheState state = cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
		return state == CacheState.NONE ? defaultState : state;
	}

	/**
	 * -1 means no color was given, so the toolbar theme's text color is used. If that theme
	 * attribute resolves to 0, tintColor keeps its previous value and only the views are
	 * repainted.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			// No color supplied, so look it up from the toolbar theme
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			tintColor = color;
		}

		// SRC_IN keeps the icon's shape and replaces its color with the tint, including the tint's
		// alpha.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

	/**
	 * Every findViewById id used in this activity comes from this layout.
	 */
	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Color is changed by palette, so don't need to automatically adjust.
		return false;
	}

	/**
	 * startService keeps the audio service running after this activity unbinds. When the service
	 * is already bound, onServiceConnected will not fire again, so the UI is refreshed directly
	 * instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (serviceBound == false) {
			serviceStartRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackUi();
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// API 33 and later take the flag form, so these receivers are registered as not exported.
		// Older versions use the two-argument overload.
		if (Build.VERSION.SDK_INT >= 33) {
			// Only broadcasts from this app are delivered
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * An id already in the menu is skipped, so rebuilding entries on each long press never
	 * duplicates them. Every entry goes into group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label.
	 */
	private void showCacheStatus(CacheState state) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (state != CacheState.STOPPED && state != CacheState.READY) {
				statusTextView.setText(state.getLabel(this));
			} else {
				statusTextView.setText("");
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void startBlink() {
		// Start blinker
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	private void stopBlink() {
		// Stop blinker and leave the current time visible
		if (statusBlinker != null && timeCurrentView != null) {
			statusBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * play == true means playback is running: the pause button is shown, the play button is
	 * hidden, and a tap on the container pauses.
	 */
	private void setPlayPauseVisibility(boolean play) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false with no cache service, or when the file is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING. Any other state, such as NONE, STREAMING, CANCELLED or ERROR, offers a download.
	 */
	private boolean isDownloadable(String file) {
		boolean show = false;
		if (cacheService != null) {
			CacheState state = cacheService.getStatus(file);
			if (state != CacheState.QUEUED
					&& state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED
					&& state != CacheState.PLAYING
			) {
				show = true;
			}
		}
		return show;
	}

	/**
	 * Returns milliseconds, because the seek bar max is set in milliseconds. Returns 0 when the
	 * layout has no seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns "" when there is no playlist or the index has no item. Broadcast handlers require a
	 * non-empty uri, so "" never matches one.
	 */
	private String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Null and empty names are rejected first, so an empty current file can never count as a
	 * match.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	private void updateCacheStatus(String file) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(file));
		}
	}

	/**
	 * Only a positive saved position is applied. A saved 0, or a missing one, leaves the bar and
	 * time text as they are.
	 */
	private void restoreSeekPosition(String file) {
		if (cacheService != null) {
			int position = cacheService.getSavedPosition(file);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}

	/**
	 * Local files and assets play directly. For remote items that are not live, a downloaded copy
	 * plays first, then STREAM mode streams, and otherwise a download starts with autoplay. Live
	 * streams and remote items without a cache service get no play intent.
	 */
	private void startPlayback(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				// The playlist is handed over before the PLAY intent so that its TRACK_INDEX
				// refers to this playlist, not to whatever the service held before.
				audioService.setPlaylist(playlist);
				// The same player type is set wherever this screen hands its playlist to the
				// service.
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			// The item is fetched again here because the audio service branch above may run
			// without touching it.
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				// Only items that are neither local nor assets reach the cache logic. The final
				// else plays the rest straight away.
				if (!item.isLocalFile() && !item.isAsset()) {
					// A live stream skips every branch below, so choosing play on it sends
					// nothing.
					if (!item.isLiveStream() && item.isRemote()) {
						if (cacheService != null) {
							// A finished download takes precedence over the play mode, so even
							// STREAM mode plays the local copy.
							if (cacheService.isDownloaded(item.uri)) {
								// Play the downloaded copy
								Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
								// The seek position goes both into the intent and into the cache,
								// so the same spot is restored if this screen is reopened before
								// playback reports its position.
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
								cacheService.setPosition(item.uri, seekPosition);
								// If the service is still streaming this very file, the status
								// keeps saying STREAMING until the local copy takes over.
								// Otherwise it says PLAYING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									showCacheStatus(CacheState.STREAMING);
								}
								else {
									showCacheStatus(CacheState.PLAYING);
								}
								startAudioService(intent);
							}
							else if (mode == PlayMode.STREAM) {
								// Stream the track
								Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
								cacheService.setPosition(item.uri, seekPosition);
								// This is the mirror of the downloaded case: if the service is
								// already playing this file from local storage, the status stays
								// PLAYING rather than STREAMING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
									showCacheStatus(CacheState.PLAYING);
								}
								else {
									showCacheStatus(CacheState.STREAMING);
								}
								startAudioService(intent);
							}
							else if (isDownloadable(item.uri)) {
								// Download the track and play it when done
								String url = item.uri;
								// A download needs external storage. The position is saved first
								// so that the autoplay started by the DOWNLOADED broadcast can
								// resume there.
								if (url != null && url.length() > 0) {
									if (CachePreferences.isExternalStorageAvailable()) {
										cacheService.setPosition(item.uri, getSeekPosition());
										// The third argument pairs with the AUTOPLAY extra used in
										// the intent fallbacks; true here makes the cache receiver
										// start playback once the file is stored. A false return
										// only shows a toast.
										if (!cacheService.download(url, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					// Local files and assets always get a PLAY intent. The cache position is
					// written only when the cache service is bound.
					Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setPosition(item.uri, seekPosition);
					}
					showCacheStatus(CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * Pauses only when the service holds this playlist at the shown index, so pressing pause on
	 * another episode does nothing.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == currentTrackIndex) {
			// The cache state is set to PAUSED before the intent, so cache-based status lookups
			// already read PAUSED when the state broadcast arrives.
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			// The pause goes through startService with an action rather than a direct call, so it
			// does not depend on audioService staying bound.
			startService(new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * The item stays hidden with no service or track, when the service holds another playlist, or
	 * when the playlist's current index is already the shown track. The menu is invalidated only
	 * when visibility actually flips.
	 */
	private void updateGotoMenuItem() {
		boolean show = true;
		if (goToCurrentTrackItem != null) {
			boolean visible = goToCurrentTrackItem.isVisible();
			// For example, with the service on track 4 and the screen on track 2, all checks pass
			// and the "go to current" item appears.
			if (audioService == null || currentTrackIndex == -1 || !isPlaylistActive()
					|| (playlist != null && playlist.getCurrentIndex() == currentTrackIndex)) {
				show = false;
			}
			if (visible != show) {
				goToCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the three download items and invalidates the menu at most once. Invalidation runs
	 * onPrepareOptionsMenu, which sets the same items again and also requires downloadsEnabled.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (cacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrackIndex);
			// "Streamable" means remote and not yet downloaded. Download and cancel are only
			// offered for such items.
			boolean isStreamable = item != null && item.isRemote() && !cacheService.isDownloaded(file);
			if (downloadItem != null) {
				boolean show = isStreamable && isDownloadable(file);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Cancel is shown only while DOWNLOADING here, whereas onPrepareOptionsMenu also
				// shows it for QUEUED through isDownloadPending.
				boolean show = isStreamable && cacheService != null && cacheService.getStatus(file) == CacheState.DOWNLOADING;
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}
			if (deleteItem != null) {
				// Delete applies to remote items with a stored copy, whether or not they are
				// streamable.
				boolean show = item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					changed = true;
				}
			}
		}
		else {
			// Without the cache service or a playlist nothing can be judged, so all three items
			// are hidden.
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
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * An index with no item leaves currentTrackIndex and every view unchanged. The screen
	 * therefore keeps showing the previous episode.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// The index is committed before any view is filled, because the helpers below read
				// currentTrackIndex through getCurrentFile.
				this.currentTrackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String dateString = "";
				// A parsed date is shown relative to now with minute resolution and abbreviated
				// month. A date that cannot be parsed is shown as the raw string.
				if ((item.date != null) && (item.date.length() > 0)) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateString = item.date;
					}
				}

				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}

				tv = (TextView)findViewById(R.id.track_text);
				if ((currentTrackIndex != -1) && (playlist != null)) {
					// The index is 0-based and the text is 1-based; for example, index 2 in a
					// playlist of 10 gives x_of_y with 3 and 10.
					String trackTitle = getString(R.string.x_of_y, currentTrackIndex+1, playlist.size());
					if (tv != null) {
						tv.setText(trackTitle);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView)findViewById(R.id.date_text);
				if ((dateString != null) && (dateString.length() > 0)) {
					if (tv != null) {
						tv.setText(dateString);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null) {
					if (description != null) {
						tv.setText(description);
					}
					else {
						tv.setText(getString(R.string.no_description));
					}
				}

				TextView headingView = (TextView)findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				tv = (TextView)findViewById(R.id.artist_text);
				// A null or empty artist hides the heading, the divider line and the text
				// together.
				String artist = item.artist != null ? item.artist : "";
				if (artist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(artist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Update cached status
				updateCacheStatus(item.uri);

				// Update total time
				if (item.duration > 0) {
					// The item duration is in seconds and the seek bar works in milliseconds, so
					// 1800 s gives a max of 1,800,000.
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Restore saved playback position
				restoreSeekPosition(item.uri);

				updateGotoMenuItem();
				updateMenuItems();
				
				// Syncs the controls with the service. When the service holds another track, state
				// stays null, none of the branches below run, and the play button shows.
				if (audioService != null) {
					boolean isCurrent = isCurrentTrackPlaying();
					setPlayPauseVisibility(isCurrent && audioService.isPlaying());
					PlaybackState state = isCurrent ? audioService.getState() : null;
					// The blink is stopped here so that a pause blink left over from another track
					// does not carry over.
					if (!isCurrent) {
						stopBlink();
					}
					// The cache state is preferred, so a STREAMING label survives. PLAYING is
					// shown only when the cache reports NONE.
					if (state == PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlink();
						showCacheStatus(cacheStateOr(getCurrentFile(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused) {
						// A paused track blinks its current time and shows PAUSED regardless of
						// the cache state.
						startBlink();
						showCacheStatus(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped) {
						// A stopped track rewinds the display to 0:00 and shows the cache state,
						// falling back to STOPPED.
						resetProgress();
						stopBlink();
						showCacheStatus(cacheStateOr(getCurrentFile(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing) {
						stopBlink();
						// "Buffering" is shown only for remote items without a finished download,
						// since a local copy needs no buffering.
						if (playlist != null) {
							AudioItem current = playlist.getItem(currentTrackIndex);
							if (current != null && current.isRemote()) {
								if (cacheService == null
										|| !cacheService.isDownloaded(current.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				new StringBuilder().append("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
			}
		}		
	}

	/**
	 * Compares the playlists only; the shown track may differ from the one the service is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True whenever the service holds this playlist at the shown index, whether it is playing,
	 * paused or stopped. Callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist())
			&& audioService.currentTrackIndex == currentTrackIndex;
	}

	/**
	 * True only while the file is QUEUED or DOWNLOADING. It is false with no cache service.
	 */
	private boolean isDownloadPending(String file) {
		boolean downloadPending = false;
		if (cacheService != null) {
			CacheState state = cacheService.getStatus(file);
			if (state == CacheState.QUEUED
					|| state == CacheState.DOWNLOADING
			) {
				downloadPending = true;
			}
		}
		return downloadPending;
	}

	/**
	 * Sets the bar to 0 and the text to 0:00. It is used when the service reports Stopped or moves
	 * to another track.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Re-looks up the seek bar every time, because onStop cleared the field. Without a seek bar or
	 * a service it does nothing, as happens in onStart before the service connects.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			// This is true only when the service holds this playlist and is on the shown track.
			// Live service values are used only then.
			boolean puiForCurrentTrack = (playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()))
				&& audioService.currentTrackIndex == currentTrackIndex;
			// Duration and position come from the prepared player in milliseconds. A position of 0
			// or less shows 0:00, and an unknown total shows 0:00 as well.
			if (audioService.isPrepared() && puiForCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTime(TimeFormatter.formatMillis(total));
				}
				else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// This starts the one-second updater loop. The loop keeps reposting itself
					// until playback is no longer playing.
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
			else {
				// When the service is not on this track, the bar shows the position saved in the
				// cache, or 0 without one.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrackIndex);
				}
				if (cacheService != null && item != null) {
					int bestSeekPosition = cacheService.getSavedPosition(item.uri);
					if (bestSeekPosition > 0) {
						seekBar.setProgress(bestSeekPosition);
						setCurrentTime(TimeFormatter.formatMillis(bestSeekPosition));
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

			// The listener is installed again on each refresh. It reacts only to user drags, so
			// the setProgress calls from the updater never seek.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				public void onStartTrackingTouch(SeekBar seekBar) {}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A drag always updates the time text and the saved cache position. It seeks
					// the service only when the service is on the shown track, so a drag on
					// another episode just sets where it will start.
					if (fromUser && audioService != null) {
						boolean puiForCurrentTrack = (playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()))
							&& audioService.currentTrackIndex == currentTrackIndex;
						if (puiForCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setPosition(getCurrentFile(), progress);
						}
					}
				}

				public void onStopTrackingTouch(SeekBar seekBar) { }
			});

			if (audioService.isPlaying() && puiForCurrentTrack) {
				setPlayPauseVisibility(true);
			}
			else {
				setPlayPauseVisibility(false);
			}
		}
	}

	/**
	 * Runs on the seek bar's queue about once per second. It reposts only while playing, so
	 * pausing or stopping ends the loop after one more tick.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null
				&& (audioService.isPlaying() || audioService.isPaused())) {
				// Paused is accepted too, so the tick that follows a pause still writes the final
				// position.
				boolean puiForCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
					&& audioService.currentTrackIndex == currentTrackIndex;
				if (puiForCurrentTrack) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// The repost comes after the progress update, so the next tick is scheduled only
				// while the service still reports playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Uses the play mode read from preferences in onStart, so a tap either streams or
	 * downloads-then-plays a remote episode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			startPlayback(playMode);
		}
	}

	/**
	 * Pausing goes through pausePlayback, which ignores taps when the service is on another track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Start -- Parent class stuff
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Delegates to the shared static checker with this activity and the key string "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	// End -- Parent class stuff

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate is expected to set the layout, since the lookups below need the views
		// to exist.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25968_activity_title);

		// Long-pressing the play button, the pause button or the container opens
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The id is resolved from the fully qualified name string only when still -1, so an id set
		// before this point is kept.
		if (podcastId == -1) {
			podcastId = ActivityIds.getId(this, "com.mivorio.dev245803.app668938.Podcast25968");
		}

		// On a fresh instance playlist is still null here, so only the restored index is kept;
		// onStart then loads that track.
		if (savedInstanceState != null) {
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
				}
			}
		}

		// This branch needs a playlist already set. Otherwise onStart reads the TRACK_INDEX extra
		// once the playlist is fetched.
		if (playlist != null) {
			if (currentTrackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast25968_PlaylistManager.getCurrentPlaylist();
					loadTrack(trackIndex);
				}
			}
		}

		// The ad goes into the contentAdLayout container of the episode layout.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Control volume buttons with audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Update controls to current theme
		applyTint(-1);
	}

	@Override
	protected void onDestroy() {
		// The blinker is stopped so its ticks do not keep touching the views after the activity is
		// destroyed.
		super.onDestroy();
		statusBlinker.stop();
	}

	@Override
	protected void onStart() {
		// A restored or already chosen index takes precedence over the intent's TRACK_INDEX. The
		// extra is used only when currentTrackIndex is -1.
		super.onStart();

		// The playlist is taken from the manager only while this activity has none, so a playlist
		// adopted from the service is kept across restarts.
		if (playlist == null) {
			playlist = Podcast25968_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25968_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Get default play mode...
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start and bind to audio services...
		if (serviceBound == false && serviceStartRequested == false) {
			// Binding sends the START action with player type 2. BIND_AUTO_CREATE creates the
			// service if it is not running, and onServiceConnected then finishes the sync.
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound the same way. Its connection callback loads the cache file
		// named for this podcast before reading any states.
		if (cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered here and unregistered in onStop. The null checks prevent a
		// second registration if onStart runs again without an onStop in between.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerAppReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				registerAppReceiver(cacheServiceReceiver, filter);
			}
		}

		// Before the audio service connects this returns immediately. onServiceConnected calls it
		// again once audioService is set.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save cache info...
		if (cacheService != null) {
			// The cache is written under a fixed file name. When the service is not bound, a
			// SAVE_CACHE intent asks it to save the same file instead.
			cacheService.saveCache("Podcast25968_cache.dat");
		}
		else {
			Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", "Podcast25968_cache.dat");
			startService(intent);
		}

		// Clean up services connections
		if (serviceBound || serviceStartRequested) {
			// unbindService must match the earlier bindService even if the connection never fired.
			// Hence the check on the requested flag as well as the bound flag.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			// Clearing cacheService makes every later cache call in this activity fall back to its
			// intent path or do nothing until onStart binds again.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Remove broadcast receivers
		if (audioServiceReceiver != null) {
			// Receivers are unregistered and nulled so that the next onStart creates and registers
			// new ones.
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

		// Clear cached references
		statusTextView = null;
		// The seek bar is cleared along with the status view. getSeekBar and refreshPlaybackUi
		// look it up again after the next start.
		seekBar = null;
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
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The index saved here is read back in onCreate under the same "Track" key.
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the stored one, so later getIntent calls in onStart see the
		// newest TRACK_INDEX.
		if (intent != null) {
			setIntent(intent);
			// A null from the manager keeps the existing playlist rather than clearing it.
			Playlist playlist = Podcast25968_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			
			// Without a TRACK_INDEX extra the shown episode stays as it is.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int tintColor) {
		// -1 means the palette gave no color, so the backgrounds keep their previous color. The
		// tint is applied either way, and -1 there falls back to the theme color.
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Update controls to updated theme
		applyTint(tintColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The menu is inflated before the items are captured. The update helpers then act on these
		// exact instances.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keep track of certain menu items
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share is promoted to an always-visible action with the share icon when enabled, and
		// removed from the menu otherwise.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				// Don't show if it's the same as the current track...
				boolean puiExists = playlist.isSameAs(audioService.getPlaylist());
				// The playlist's current index, compared with the shown index, decides whether the
				// "go to current" item is useful; -1 means no track is current.
				int trackIndex = playlist.getCurrentIndex();
				// This runs on every invalidate, so it sets the final visibility even after
				// updateGotoMenuItem has set it.
				goToCurrentTrackItem.setVisible(puiExists && (trackIndex != -1) && (trackIndex != currentTrackIndex));
			}
			else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Download items are shown only when downloads are enabled and both the cache service and
		// a playlist exist. In every other case all three are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrackIndex);
			// The same streamable rule as in updateMenuItems, but cancel also covers QUEUED here
			// through isDownloadPending.
			boolean isStreamable = item != null && item.isRemote() && !cacheService.isDownloaded(file);
			if (downloadItem != null) {
				downloadItem.setVisible(isStreamable && isDownloadable(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreamable && isDownloadPending(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile()));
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

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case returns true. Unknown ids go to the base class after the switch.
        switch(item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
            	return true;
            case R.id.share:
            	{
            		// The activity title is used as the share text only when there is no playlist.
            		String title = getTitle().toString();
            		String episodeName = "";
            		if (playlist != null) {
            			AudioItem audioItem = playlist.getItem(currentTrackIndex);
            			if (audioItem != null) {
            				episodeName = audioItem.title;

                            String location = audioItem.artist;
                            String subtitle = audioItem.album;
                            String date = audioItem.date;
                            // The share text is "title (artist, album, date) uri", with missing
                            // parts left out; for example, title "Ep 5", artist "Rome" and no
                            // album give "Ep 5 (Rome, <date>) uri".
                            final boolean hasLocation = (location != null) && (location.length() > 0);
                            boolean hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
                            boolean hasDate = (date != null) && (date.length() > 0);
                            // A date that fails to parse is left out, but the parentheses are
                            // still written when it was the only extra part.
                            if (hasLocation || hasSubtitle || hasDate) {
                            	episodeName += " (";
								if (hasLocation) {
									episodeName += location;
									if (hasSubtitle) {
										episodeName += ", " + subtitle;
									}
									if (hasDate) {
										Date dt = DateParser.parse(date);
										if (dt != null) {
											episodeName += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (hasSubtitle) {
									episodeName += subtitle;
									if (hasDate) {
										Date dt = DateParser.parse(date);
										if (dt != null) {
											episodeName += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (hasDate) {
									Date dt = DateParser.parse(date);
									if (dt != null) {
										episodeName += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								episodeName += ")";
                            }

							// The episode uri is always appended after a space, so the shared text
							// carries the link.
							episodeName += " ";
							episodeName += audioItem.uri;
            			}
            		}
            		else {
            			// Show title if there is no playlist yet
            			episodeName = title;
            		}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// The episode text fills the listening_to format string before the plain-text
					// send intent starts.
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeName));
					startActivity(shareIntent);
	            	return true;
            	}
            case R.id.stop:
            {
                // Stop is sent only when the service holds this playlist; otherwise the selection
                // is consumed with no effect.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.download:
            	{
					// Here the third argument is false, so the finished download is only stored.
					// The intent fallback sends AUTOPLAY false to match.
					if (cacheService != null) {
						cacheService.download(getCurrentFile(), false, false);
					}
					else {
						Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
						startService(intent);
					}
	            	return true;
            	}
            case R.id.cancel_download:
            	{
					if (cacheService != null) {
						// Cancel has no intent fallback, so it does nothing while the cache
						// service is unbound.
						cacheService.cancelDownload(getCurrentFile());
					}
	            	return true;
            	}
            case R.id.goto_current_track:
	            {
		            if (playlist != null) {
		            	// This jumps to whatever track the playlist marks as current, with a toast
		            	// when there is none.
		            	int trackIndex = playlist.getCurrentIndex();
		            	if (trackIndex != -1) {
		            		loadTrack(trackIndex);
		            	}
		            	else {
		            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		            	}
		            }
		            else {
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
	            	return true;
	            }
            case R.id.rewind:
	            {
	                if (isPlaylistActive()) {
	               		// The seek goes to the service directly, and position 0 is saved for the
	               		// playlist's current item, which may differ from the episode shown.
	               		audioService.seekTo(0);
						if (cacheService != null && playlist != null) {
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null) {
								cacheService.setPosition(playlistItem.uri, 0);
							}
						}
		               	// The visible bar is reset only when the shown episode is the one the
		               	// service is on.
		               	if (getSeekBar() != null && isCurrentTrackPlaying()) {
			               	seekBar.setProgress(0);
			               	setCurrentTime("0:00");
		               	}
	                }
    				return true;
	            }
            case R.id.delete:
            	{
					if (cacheService != null) {
						// A delete without a bound service is sent as a DELETE intent. The DELETED
						// broadcast then updates this screen.
						cacheService.deleteCachedFile(getCurrentFile());
					}
					else {
						Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
						startService(intent);
					}
	            	return true;
            	}
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		// Finish this activity
		finish();

		// Code in super will call finish() again
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		// The menu is rebuilt on each long press from the current cache and service state. Nothing
		// is added until both the cache service and a playlist exist.
		super.onCreateContextMenu(menu, view, info);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {
				String file = getCurrentFile();
				AudioItem item = playlist.getItem(currentTrackIndex);
				// For remote, not yet downloaded items, download, cancel, stream, pause and stop
				// entries are offered. Other items get play, pause and stop.
				boolean isStreamable = item != null && item.isRemote() && !cacheService.isDownloaded(file);
				if (isStreamable) {
					// Download entries also need downloadsEnabled, unlike cancel, which depends
					// only on a pending download.
					if (Podcast25968_Episode.downloadsEnabled && isDownloadable(file)) {
						addMenuItem(menu, ACTID_PLAYMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, ACTID_PLAYMENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isDownloadPending(file)) {
						addMenuItem(menu, ACTID_PLAYMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					file = getCurrentFile();
					boolean show = false;
					if (cacheService != null) {
						// Stream is offered unless the file is already STREAMING, DOWNLOADING,
						// DOWNLOADED, PLAYING or PAUSED.
						CacheState state = cacheService.getStatus(file);
						if (state != CacheState.STREAMING
								&& state != CacheState.DOWNLOADING
								&& state != CacheState.DOWNLOADED
								&& state != CacheState.PLAYING
								&& state != CacheState.PAUSED
						) {
							show = true;
						}
					}
					if (show) {
						addMenuItem(menu, ACTID_PLAYMENU_STREAM, R.string.audio_context_menu_stream);
					}

					// Pause needs the service playing this exact track. Stop also accepts paused.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, ACTID_PLAYMENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, ACTID_PLAYMENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null) {
					// Play is offered unless this exact track is already playing, so a paused
					// track offers both play and stop.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, ACTID_PLAYMENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, ACTID_PLAYMENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, ACTID_PLAYMENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, ACTID_PLAYMENU_PLAY, R.string.audio_context_menu_play);
				}

				// Rewind is offered only when the bar shows a position past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, ACTID_PLAYMENU_REWIND, R.string.audio_context_menu_rewind);
				}

				// Delete is offered for any item with a stored copy, streamable or not.
				if (cacheService.isDownloaded(getCurrentFile())) {
					addMenuItem(menu, ACTID_PLAYMENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retValue = false;
		// Each handled case sets retValue to true. Unknown ids return whatever the base class
		// returns.
		switch (item.getItemId()) {
			case ACTID_PLAYMENU_DOWNLOAD_AND_PLAY:
				{
					if (cacheService != null) {
						// Download-and-play passes true as the third argument, matching AUTOPLAY
						// true in the intent fallback, so playback starts when the DOWNLOADED
						// broadcast arrives.
						cacheService.download(getCurrentFile(), false, true);
					}
					else {
						Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
						startService(intent);
					}
					retValue = true;
				}
				break;

			case ACTID_PLAYMENU_DOWNLOAD:
				{
					if (cacheService != null) {
						cacheService.download(getCurrentFile(), false, false);
					}
					else {
						Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
						startService(intent);
					}
					retValue = true;
				}
				break;

			case ACTID_PLAYMENU_STREAM:
				{
					// Stream track
					startPlayback(PlayMode.STREAM);
					// Streaming is forced here regardless of the preferred play mode, though
					// startPlayback still plays a finished download first.
					retValue = true;
				}
				break;

			case ACTID_PLAYMENU_CANCEL_DOWNLOAD:
				{
					if (cacheService != null) {
						cacheService.cancelDownload(getCurrentFile());
					}
					retValue = true;
				}
				break;

			case ACTID_PLAYMENU_DELETE:
				{
					if (cacheService != null) {
						cacheService.deleteCachedFile(getCurrentFile());
					}
					else {
						Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
						startService(intent);
					}
					retValue = true;
				}
				break;

			case ACTID_PLAYMENU_PLAY:
				{
					// Play track
					startPlayback(playMode);
					retValue = true;
				}
				break;

			case ACTID_PLAYMENU_PAUSE:
				{
					// The check is repeated at selection time because playback may have moved to
					// another track since the menu was built.
					if (isCurrentTrackPlaying()) {
						pausePlayback();
					}
					retValue = true;
				}
				break;

			case ACTID_PLAYMENU_STOP:
				{
					// The stop and rewind actions mirror the options menu's stop and rewind cases.
					if (isPlaylistActive()) {
						Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(intent);
					}
					retValue = true;
				}
				break;

			case ACTID_PLAYMENU_REWIND:
				{
					if (isPlaylistActive()) {
						audioService.seekTo(0);
						if (cacheService != null && playlist != null) {
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null) {
								cacheService.setPosition(playlistItem.uri, 0);
							}
						}
						if (getSeekBar() != null && isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					retValue = true;
				}
				break;

			default:
				{
					retValue = super.onContextItemSelected(item);
				}
				break;
		}
		return retValue;
	}

	// Service Connections
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder holds a reference to the service, and get() can return null, in which case
		// nothing is marked bound.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// serviceBound is set before refreshPlaybackUi so that later startAudioService calls
			// refresh instead of binding again.
			if (audioService != null) {
				serviceBound = true;
				refreshPlaybackUi();
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist adopts this one. A matching one replaces this
					// screen's instance so state and index are shared. A different playlist is
					// replaced only while it is not preparing, playing or paused.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSameAs(servicePlaylist)) {
						// Playlist is the same
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.playbackState != PlaybackState.Preparing
							&& servicePlaylist.playbackState != PlaybackState.Playing
							&& servicePlaylist.playbackState != PlaybackState.Paused
					) {
						// Only replace the service's playlist while it is idle
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Invalidating lets onPrepareOptionsMenu decide the "go to current" item with
					// the service now known.
					supportInvalidateOptionsMenu();
					// After reconnecting to a paused service on the shown track, the time blink
					// resumes.
					if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.playbackState == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
				else {
					// With no playlist yet, the service's playlist is adopted only if it is
					// non-empty, uses player type 2 and names this class as its owner.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						// The owner check accepts either an exact class name match or the class
						// name containing ownerName.
						if (getClass().getName().equals(servicePlaylist.ownerClassName) || getClass().getName().contains(servicePlaylist.ownerName)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			// Both fields are cleared so that the next onStart binds again.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// cacheBound is set even if get() returns null. In that case only the flag changes,
			// and onStop still unbinds.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				// The podcast's cache file is loaded before any state is read. Its LOADED
				// broadcast later refreshes the menu items.
				cacheService.loadCache("Podcast25968_cache.dat");
				if (playlist != null) {
					// When the audio service is on the shown track, refreshPlaybackUi already
					// shows the live position, so the saved one is restored only otherwise.
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						if (audioService != null) {
							boolean puiForCurrentTrack = (playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()))
								&& audioService.currentTrackIndex == currentTrackIndex;
							if (!puiForCurrentTrack) {
								restoreSeekPosition(item.uri);
							}
						}
						else {
							restoreSeekPosition(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Reacts to cache broadcasts about the shown episode only. Each branch first checks that the
	 * broadcast's uri equals the current file, and LOADED checks for this podcast's cache file
	 * name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				String cache = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				// Loads of other podcasts' cache files are ignored.
				if (cache != null && cache.equals("Podcast25968_cache.dat")) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				// The start of a download for this episode changes which download and cancel items
				// apply.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// An already cached file is handled like a finished download: the progress bar is
				// hidden and the menu updated.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateMenuItems();
					// AUTOPLAY is true for downloads started by startPlayback or
					// download-and-play. The file then plays at once, and the cache records
					// PLAYING.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheStatus(CacheState.PLAYING);
						if (uri != null && cacheService != null && playlist != null) {
							// Unless the service is playing or pausing this track the position stays
							// -1, and the state is stored without a position.
							int position = -1;
							// The live position is taken only when the service is prepared on this
							// exact track.
							if (isCurrentTrackPlaying() && audioService.isPrepared()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setPositionAndState(uri, position, CacheState.PLAYING);
							} else {
								cacheService.setStatus(uri, CacheState.PLAYING);
							}
						}
						// The PLAY intent carries the shown index and player type 2 but no seek
						// position, so resuming relies on the service and the saved cache
						// position.
						playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", currentTrackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					}
					else {
						showCacheStatus(CacheState.DOWNLOADED);
						if (uri != null && cacheService != null && playlist != null) {
							int position = -1;
							// Without autoplay the cache records DOWNLOADED, with the live
							// position when this track is loaded in the service.
							if (isCurrentTrackPlaying() && audioService.isPrepared()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setPositionAndState(uri, position, CacheState.DOWNLOADED);
							}
							else {
								cacheService.setStatus(uri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// "Deleted" is shown for 4.5 seconds, then the status returns to the service
					// state or the cache state and the menu is updated.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The delayed runnable reads the services when it runs, so an unbind
						// during the wait just skips those lookups.
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									}
									else {
										if (cacheService != null) {
											showCacheStatus(cacheService.getStatus(getCurrentFile()));
										}
									}
								}
								else {
									if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
									}
								}
      							updateMenuItems();
							}
						}, 4500);
					}
					// The toast is shown to the user right away, alongside the temporary status
					// line.
					Toast.makeText(Podcast25968_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// A cancelled download shows CANCELLED and brings the download item back
					// through updateMenuItems.
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					// A non-empty error message from the service is shown in the error format.
					// Otherwise the generic ERROR label is shown.
					if (status != null && status.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, status));
					}
					else {
						showCacheStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String cacheStatus = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
					if (cacheStatus != null) {
						// STATUS must be the name of a CacheState constant, because valueOf throws
						// IllegalArgumentException for any other string.
						CacheState state = CacheState.valueOf(cacheStatus);
						showCacheStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to progress, cancel and error broadcasts from the file downloader for the shown
	 * episode. It drives the status text and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// Both extras default to 0. A total of 0 means the size is unknown, so only
					// the bytes received are shown.
					long progress = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0);
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Byte counts are longs but ProgressBar takes ints, so both values go
						// through toProgressValue before the bar uses them.
						int progressValue = TimeFormatter.toProgressValue(progress);
						int totalValue = TimeFormatter.toProgressValue(total);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(totalValue);
							downloadProgressBar.setProgress(progressValue);
							// The bar hides itself once progress reaches the total, even before
							// the DOWNLOADED broadcast arrives.
							downloadProgressBar.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// A downloader cancel shows CANCELLED and hides the bar, like the cache
					// service's CANCELLED broadcast.
					showCacheStatus(CacheState.CANCELLED);
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// The error message is shown if there is one, or the ERROR label otherwise.
					// The progress bar is hidden either way.
					String status = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (status != null && status.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, status));
					}
					else {
						showCacheStatus(CacheState.ERROR);
					}
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to broadcasts from the audio service. It updates the controls for state changes on
	 * the shown track, follows position changes, and loads the new track when the service moves to
	 * one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
				// A state change counts for this screen only if it has player type 2, an item
				// equal to the playlist's current item, and the playlist's current index equals
				// the shown index. Any other state change resets the controls to idle.
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
				if (playerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == currentTrackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// If this player is for the currently loaded track, then refresh the playback UI...
					PlaybackState playbackState = PlaybackState.valueOf(state);
					// STATE must be a PlaybackState constant name, because valueOf throws
					// otherwise. The branches below mirror the state handling in loadTrack.
					setPlayPauseVisibility(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlink();
						showCacheStatus(cacheStateOr(getCurrentFile(), CacheState.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused) {
						startBlink();
						showCacheStatus(CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						showCacheStatus(cacheStateOr(getCurrentFile(), CacheState.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem current = playlist.getItem(currentTrackIndex);
							if (current != null && current.isRemote()) {
								if (cacheService == null
										|| !cacheService.isDownloaded(current.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// The "go to current" item is checked only once playback has started.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				}
				else {
					// A state change for another track or player leaves this screen at 0:00 with
					// the play button and no blink.
					resetProgress();
					setPlayPauseVisibility(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				if (isCurrentFile(uri)) {
					// The position in milliseconds moves the bar and time text and is saved to the
					// cache, so a later visit resumes there.
					int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null) {
						cacheService.setPosition(uri, position);
					}
				}
			}
			else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
				// Following the service's track changes keeps the screen on the playing episode. A
				// missing index arrives as -1.
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
				if (trackIndex != currentTrackIndex) {
					loadTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
				// Errors carry no file here, so ERROR is shown whenever the audio service is
				// bound, whichever track it concerns.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

}
