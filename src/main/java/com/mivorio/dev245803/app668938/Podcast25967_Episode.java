/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. The playlist comes from Podcast25967_PlaylistManager or from the
 * audio service, and trackIndex picks the displayed item; loadTrack fills the views, and the UI
 * helpers compare this pair against the service's playlist and currentTrackIndex to decide whether
 * live playback state belongs to this screen. Commands go out as direct calls on the bound
 * AudioService and AudioCacheService or, when a service is not bound, as startService intents,
 * while three broadcast receivers feed state, position, download progress and cache changes back
 * into the views. onStart fetches the playlist, binds both services and registers the receivers;
 * onStop saves the cache file, unbinds and unregisters, clearing references and flags so the next
 * onStart repeats the setup.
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

import java.util.Date;

/**
 * Playback position and state shown here are read back from the services on each broadcast, bind
 * or lifecycle callback; the activity itself holds only the displayed index, the seek bar value
 * and cached view and menu references.
 */
public class Podcast25967_Episode extends MivorioActivity {
	/**
	 * Static and shared by every instance; when false, onPrepareOptionsMenu hides the download,
	 * cancel and delete options and the context menu omits its two download entries.
	 */
	private static boolean downloadEnabled = false;

	/**
	 * Id of this content section, -1 until onCreate resolves it through ActivityIds; loadTrack
	 * passes it to ActivityIds.getName.
	 */
	int contentId = -1;
	/**
	 * Position in playlist of the episode on screen, -1 while none is shown. loadTrack sets it
	 * only after finding an item at the requested index, and onSaveInstanceState stores it under
	 * "Track" for onCreate to restore.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share option entirely; when true it is forced
	 * onto the action bar with a share icon.
	 */
	private boolean showShareAction = false;

	/**
	 * Mode used by the play button and the context menu's play entry; onStart replaces the STREAM
	 * default with the user's preference on every start. Only remote items not yet cached look at
	 * it: STREAM plays at once, any other mode downloads first.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; the deleted-file handler uses it to restore the status text after a
	 * delay.
	 */
	private final Handler uiHandler = new Handler();
	private int toolbarSwatchColor;
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts;
	 * applyToolbarColor replaces it with the theme or swatch text colour and keeps the current
	 * value only when the theme attribute resolves to 0.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Kept as fields so updateButtons can swap the button row's click handler between play and
	 * pause without allocating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * These four are looked up in onCreateOptionsMenu and stay null until the menu exists, which
	 * is why each method that toggles their visibility checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private View buttonsLayout;
	/**
	 * Phase of the blink cycle: each blinkTimer tick applies it to the current-time text and then
	 * flips it.
	 */
	private boolean blinkVisible;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCache;
	/**
	 * A requested flag is set when bindService is called and a bound flag once the connection
	 * reports in; onStart binds only if both are false, so a bind still in flight is not repeated,
	 * and onStop clears both after unbinding.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private boolean audioBindRequested;
	private boolean audioServiceBound;
	/**
	 * Static, so one checker instance serves every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Reconciles this screen's playlist with the one the audio service holds whenever the binding
	 * completes, after refreshing the seek bar and buttons from the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder's serviceRef yields the service object; a null result leaves
			// audioServiceBound false and skips all reconciliation.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService != null) {
				audioServiceBound = true;
				refreshPlaybackUi();

				if (playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service is given this playlist and player type 2, the value this
					// screen puts in its play intents and checks in state broadcasts.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						// When both describe the same list, the service's own instance is adopted
						// so the current index and playback state read here are the live ones.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
						} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
							// A different playlist replaces the service's only while the service
							// is not preparing, playing or paused, so playback started from
							// another screen is not cut off merely by opening this one.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// Menu visibility depends on the service, so onPrepareOptionsMenu is rerun now
					// that it is available.
					supportInvalidateOptionsMenu();

					if (audioService != null) {
						// Resumes the blinking time when the service is paused on the episode on
						// screen, for example playlist current index 3, trackIndex 3 and both
						// items equal; any other combination leaves the time steady.
						if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
							final AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameAs(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				} else {
					// No playlist: adopt the service's playlist if it belongs to this activity
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						// With no playlist of its own, this screen takes over the service's
						// playlist only if it is non-empty and player type 2. Its owner must also
						// match this class, either by exact class name or by the class name
						// containing ownerName.
						if (audioService.getPlayerType() == 2) {
							String myClassName = Podcast25967_Episode.this.getClass().getName();
							if (myClassName.equals(servicePlaylist.ownerClassName) || myClassName.contains(servicePlaylist.ownerName)) {
								playlist = servicePlaylist;
								// Shows whichever episode the service is positioned on; loadTrack
								// does nothing if the playlist has no item at that index.
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the binding state is dropped here; audioBindRequested stays set, so onStart
			// binds again only after onStop has cleared it.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			if (audioCache != null) {
				// Loads the same cache file name that onStop saves, then brings status, saved
				// position and download options up to date for the displayed episode.
				audioCache.loadCache("Podcast25967_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						// bailout is true when the service is positioned on this very track; the
						// saved position is then skipped because refreshPlaybackUi and seekUpdater
						// show the live position instead.
						boolean bailout = false;
						if (audioService != null) {
							boolean trackActive = playlist.isSameAs(audioService.getPlaylist());
							bailout = trackActive && audioService.currentTrackIndex == trackIndex;
						}
						if (!bailout) {
							updateProgressFor(item.uri);
						}
					}
					// Runs even when no item is found at trackIndex, in which case download,
					// cancel and delete all end up hidden.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// With audioCache cleared, download and delete actions fall back to startService
			// intents, cancel does nothing and download options are hidden.
			cacheServiceBound = false;
			audioCache = null;
		}
	};

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			startPlayback(playbackMode);
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Toggles the current-time text each tick so it blinks while playback is paused; startBlink
	 * and stopBlink start and halt it, and onDestroy stops it. No interval is passed here.
	 */
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25967_activity_title);

		// Context menus are registered on the play and pause buttons and on the row holding them,
		// so a long press on any of them opens onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		// Resolved only while still -1, from a fixed key string.
		if (contentId == -1) {
			contentId = ActivityIds.getId(this, "com.mivorio.dev245803.app668938.Podcast25967");
		}

		// Loading here needs a playlist already present; otherwise the restored trackIndex is kept
		// and onStart loads it after fetching the playlist from Podcast25967_PlaylistManager.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// Reached only with a playlist but no index: the intent's TRACK_INDEX extra picks the
		// episode, defaulting to -1, which loadTrack ignores when the playlist has no such item.
		if (playlist != null && trackIndex == -1) {
			// We have a playlist but no track was loaded
			final Intent intent = this.getIntent();
			if (intent != null) {
				final int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25967_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch text colour.
		applyToolbarColor(-1);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Every entry goes into group 0 with order 0; the check keeps a second call with the same id
	 * from adding a duplicate. The ids 11 to 19 are the ones onContextItemSelected dispatches on.
	 */
	private static void addMenuItemIfMissing(final ContextMenu menu, final int itemId, final int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// create menu based on current track state
			if (audioCache != null && playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !audioCache.isDownloaded(getCurrentFileUri())) {
					// Add download menu items if downloads are enabled and the file can be downloaded
					if (downloadEnabled && canDownload(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// Add streaming menu item if streaming not already in progress
					final String fileUri = getCurrentFileUri();
					boolean canStream = false;
					if (audioCache != null) {
						final CacheItem.CacheState state = audioCache.getStatus(fileUri);
						// Stream is offered for any cache state outside the five listed, for
						// example NONE or QUEUED, and withheld once the file is streaming,
						// downloading, downloaded, playing or paused.
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
							&& state != CacheItem.CacheState.PAUSED;
					}
					if (canStream) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					// isCurrentTrackActive is false whenever audioService is null, so the && stops
					// before audioService is dereferenced.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					// Add play and stop menu items if not already in progress
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// Here audioService is null, so isCurrentTrackActive returns false and play is
					// always offered; the right side of || is never evaluated.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// *** rewind to start ***
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete depends only on the cache holding the file, regardless of which branch
				// ran above.
				if (audioCache.isDownloaded(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Ids match those added in onCreateContextMenu; unknown ids go to the base class and each
		// handled id returns true.
		switch (item.getItemId()) {
		case 11:
			// audio_context_menu_download_and_play
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, true);
			} else {
				// Start audioCache service
				final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case 12:
			// audio_context_menu_download
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, false);
			} else {
				// Start audioCache service
				final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 13:
			// audio_context_menu_cancel_download
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUri());
			}
			break;
		case 14:
			// audio_context_menu_stream
			startPlayback(PlayMode.STREAM);
			break;
		case 15:
			// audio_context_menu_play
			startPlayback(playbackMode);
			break;
		case 16:
			// audio_context_menu_pause
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case 17:
			// audio_context_menu_stop
			if (isPlaylistActive()) {
				final Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case 18:
			// audio_context_menu_rewind
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					final AudioItem playbackItem = playlist.getCurrentItem();
					if (playbackItem != null) {
						audioCache.setPosition(playbackItem.uri, 0);
					}
				}
				if (this.getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case 19:
			// audio_context_menu_delete
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentFileUri());
			} else {
				final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = this.getMenuInflater();
		// Menu item references are taken from this freshly inflated menu, replacing any from a
		// previous one so the update methods act on the items now shown.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The three-argument base method receives the inflater and menu, and its return value
		// becomes this method's result.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops blink ticks once the activity is destroyed.
		blinkTimer.stop();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			// Replacing the stored intent means a later getIntent, for example in onStart, reads
			// this intent's TRACK_INDEX.
			this.setIntent(intent);
			// The manager's playlist replaces the current one only when it has one, and a missing
			// TRACK_INDEX (-1) keeps the displayed episode.
			final Playlist playList = Podcast25967_PlaylistManager.getCurrentPlaylist();
			if (playList != null) {
				playlist = playList;
			}
			final int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Each handled id returns true; anything else goes to the base class.
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.stop:
			// Like the context menu's stop, sent only when this screen's playlist is the one the
			// service plays.
			if (isPlaylistActive()) {
				final Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case R.id.download:
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, false);
			} else {
				// Start audioCache service
				final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUri());
			}
			break;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentFileUri());
			} else {
				final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// Shows the episode the playlist is positioned on; -1 means no current track and
				// produces a toast instead.
				final int track = playlist.getCurrentIndex();
				if (track != -1) {
					loadTrack(track);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					final AudioItem playbackItem = playlist.getCurrentItem();
					if (playbackItem != null) {
						audioCache.setPosition(playbackItem.uri, 0);
					}
				}
				if (this.getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case R.id.share:
			// Builds "title (artist, album, date) uri" from the non-empty parts; for example title
			// "Ep 5", artist "Show", no album and a parseable date give "Ep 5 (Show, <abbreviated
			// date>) <uri>". A date DateParser cannot parse is dropped, which leaves "Ep 5 ()"
			// when it was the only extra. With a playlist but no item at trackIndex the title
			// stays empty; with no playlist the activity title is used.
			String title = "";
			final String pageTitle = this.getTitle().toString();
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String itemTitle = audioItem.title;
					String itemDetailText = audioItem.artist;
					String itemSubjectText = audioItem.album;
					String itemDateText = audioItem.date;
					final boolean haveDetail = itemDetailText != null && itemDetailText.length() > 0;
					final boolean haveSubject = itemSubjectText != null && itemSubjectText.length() > 0;
					final boolean haveDate = itemDateText != null && itemDateText.length() > 0;
					if (haveDetail || haveSubject || haveDate) {
						itemTitle += " (";
						if (haveDetail) {
							itemTitle += itemDetailText;
							if (haveSubject) {
								itemTitle += ", " + itemSubjectText;
							}
							if (haveDate) {
								final Date date = DateParser.parse(itemDateText);
								if (date != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (haveSubject) {
							itemTitle += itemSubjectText;
							if (haveDate) {
								final Date date = DateParser.parse(itemDateText);
								if (date != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (haveDate) {
							final Date date = DateParser.parse(itemDateText);
							if (date != null) {
								itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						itemTitle += ")";
					}
					itemTitle += " ";
					itemTitle += audioItem.uri;
					title = itemTitle;
				}
			} else {
				title = pageTitle;
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// The built title fills the listening_to string, and the result is sent as plain text
			// to an app that handles ACTION_SEND.
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			this.startActivity(share);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent classes come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Goto is visible only when the service plays this playlist, the playlist has a current
		// index and that index is not the one shown, for example the service on episode 2 while
		// episode 5 is displayed.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean active = playlist.isSameAs(audioService.getPlaylist());
				final int playlistIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(active && playlistIndex != -1 && playlistIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// All three download options are hidden unless downloads are enabled and both the cache
		// service and a playlist exist; then download needs a remote, uncached item in a state
		// canDownload accepts, cancel needs QUEUED or DOWNLOADING, and delete needs a remote item
		// already cached.
		if (downloadEnabled && audioCache != null && playlist != null) {
			final String uri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean hasAudio = item != null && item.isRemote() && !audioCache.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(hasAudio && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(hasAudio && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCache.isDownloaded(getCurrentFileUri()));
			}
		} else {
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written after the base state so onCreate can read it back with getInt("Track").
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The playlist is taken from Podcast25967_PlaylistManager only when none is held, so one
		// adopted from the service or a new intent is kept.
		if (playlist == null) {
			playlist = Podcast25967_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast25967_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A restored or previously shown trackIndex wins; otherwise the launching intent's
			// TRACK_INDEX is used, and -1 skips loading.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				// We have a playlist but no track was loaded
				final Intent intent = this.getIntent();
				if (intent != null) {
					final int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the service if it is not running, and the START action and
		// PLAYER_TYPE 2 extra travel with the binding intent. Binding is asynchronous, so
		// audioService stays null until audioServiceConnection is called.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service binds the same way; its connection loads the cache file and updates
		// status and menus.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null) {
			// Receivers are registered here and unregistered in onStop, so broadcasts reach the
			// activity only between those calls; the null checks keep a receiver from being
			// registered twice.
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			// Download progress, cancellation and errors come from the file downloader as separate
			// broadcasts.
			final IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, downloadFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			// Cache events cover loading of the cache file, downloading, completion, files already
			// cached, deletion, cancellation, errors and status changes.
			final IntentFilter cacheableAudioFilter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			cacheableAudioFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			cacheableAudioFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheableAudioFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			cacheableAudioFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			cacheableAudioFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			cacheableAudioFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			cacheableAudioFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");
			cacheableAudioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, cacheableAudioFilter);
			}
		}

		// With no service connected yet this only looks up the seek bar; onServiceConnected
		// repeats the refresh once the binding completes.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved under the same name loadCache reads; without a bound service a
		// SAVE_CACHE intent asks the service to save it.
		if (audioCache != null) {
			audioCache.saveCache("Podcast25967_cache.dat");
		} else {
			final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", "Podcast25967_cache.dat");
			startService(intent);
		}
		// A pending or established binding is unbound. The flags are reset so that onStart rebinds
		// and nothing uses a stale service reference.
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}

		if (audioServiceReceiver != null) {
			// Must call unregister before null assignment
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			// Must call unregister before null assignment
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			// Must call unregister before null assignment
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cleared so the next use looks the views up again; refreshPlaybackUi, getSeekBar and the
		// status setters repopulate them.
		statusText = null;
		seekBar = null;
	}

	/**
	 * True only when the service holds this playlist and is positioned on the displayed index; the
	 * seek bar, buttons, pause and rewind rely on it.
	 */
	private boolean isCurrentTrackActive() {
		if (audioService != null && playlist != null) {
			final boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
			final boolean positionMatch = audioService.currentTrackIndex == trackIndex;
			return playlistMatch && positionMatch;
		}
		return false;
	}

	/**
	 * Looser than isCurrentTrackActive: the service may be on any track of this playlist, which is
	 * enough for stop, rewind and the goto option.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Follows the audio service's broadcasts for playback state, position, track changes and
	 * errors; each action is matched by exact string and anything else is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();
			if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(intentAction)) {
				final String state = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
				// State changes apply only when they come from player type 2 and describe the
				// episode on screen, meaning the playlist's current index equals trackIndex and
				// the broadcast item matches it; any other state change resets the position
				// display and shows the play button.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex
					&& item.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs an exact PlaybackState name in the STATE extra; a null extra
					// throws NullPointerException and an unknown name IllegalArgumentException.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updateButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlink();
						// Playing shows the cache's own label when it has one, such as STREAMING,
						// and PLAYING when the cache reports NONE; see getCacheStatus.
						setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetPlaybackUi();
						stopBlink();
						setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						// Buffering is shown only for a remote item that is not in the cache;
						// local and cached items keep their previous status while preparing.
						if (playlist != null) {
							final AudioItem current = playlist.getItem(trackIndex);
							if (current != null && current.isRemote() && (audioCache == null || !audioCache.isDownloaded(current.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetPlaybackUi();
					updateButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// Position updates are matched by file URI rather than index and arrive in
				// milliseconds; they move the seek bar and time text and are stored in the cache
				// so the episode resumes there.
				final String fileUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				if (isCurrentFile(fileUri)) {
					final int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
					if (Podcast25967_Episode.this.getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCache != null) {
						audioCache.setPosition(fileUri, position);
					}
				}
			} else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Now-playing text changes need no update here
			} else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// A different index makes this screen follow the service to the new episode; -1 or
				// an index with no item leaves the current one.
				final int newIndex = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex) {
					loadTrack(newIndex);
				}
			} else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(intentAction)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reports the file downloader's progress, cancellation and errors for the displayed episode;
	 * broadcasts for other URIs or with empty URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();
			if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// TOTAL_BYTES of 0 means the size is unknown, and then only the downloaded
						// byte count is shown without touching the progress bar. With a known size
						// both values pass through toProgressValue before becoming the bar's max
						// and progress, and the bar hides once progress is no longer below the
						// total.
						final long progress = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0L);
						final long filesize = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0L);
						if (filesize > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, filesize, context.getString(R.string.downloading_x_of_y_bytesize)));
							final int position = TimeFormatter.toProgressValue(progress);
							final int duration = TimeFormatter.toProgressValue(filesize);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(duration);
								downloadProgress.setProgress(position);
								downloadProgress.setVisibility(position < duration ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// A non-empty ERROR_MESSAGE is shown through the error_message string;
						// otherwise the generic ERROR label appears.
						final String errorText = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
						if (errorText != null && errorText.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorText));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Keeps status, download progress and download options in step with the cache service for the
	 * displayed episode's URI; LOADED is instead matched by the cache file name this activity
	 * uses.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(intentAction)) {
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				if (filename != null && filename.equals("Podcast25967_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
				|| "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
				// File is now in the cache; update if it is the one we're currently displaying
				final String downloadedFileUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (downloadedFileUri != null && downloadedFileUri.length() > 0) {
					if (downloadedFileUri.equals(getCurrentFileUri())) {
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();
						// AUTOPLAY true starts the audio service on this track right away;
						// otherwise the file is just marked DOWNLOADED. In both cases the stored
						// position is refreshed from the service only when it is prepared on this
						// track.
						final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
						if (autoPlay) {
							// Start audioService service
							final Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							setStatusText(CacheItem.CacheState.PLAYING);
							if (downloadedFileUri != null) {
								if (audioCache != null && playlist != null) {
									// -1 means the service is not on this track or is idle. Only the
									// status is updated, and the previously stored position is kept.
									int position = -1;
									if (isCurrentTrackActive() && audioService.isPrepared()) {
										position = audioService.getPosition();
									}
									if (position != -1) {
										audioCache.setPositionAndState(downloadedFileUri, position, CacheItem.CacheState.PLAYING);
									} else {
										audioCache.setStatus(downloadedFileUri, CacheItem.CacheState.PLAYING);
									}
								}
							}
							audioServiceIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
							startAndBindAudio(audioServiceIntent);
						} else {
							setStatusText(CacheItem.CacheState.DOWNLOADED);
							if (downloadedFileUri != null) {
								if (audioCache != null && playlist != null) {
									// Same position rule as the autoplay case: -1 keeps the stored
									// position and only the status changes.
									int position = -1;
									if (isCurrentTrackActive() && audioService.isPrepared()) {
										position = audioService.getPosition();
									}
									if (position != -1) {
										audioCache.setPositionAndState(downloadedFileUri, position, CacheItem.CacheState.DOWNLOADED);
									} else {
										audioCache.setStatus(downloadedFileUri, CacheItem.CacheState.DOWNLOADED);
									}
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(intentAction)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// The deleted message stays for 4500 ms, after which the status is
						// recomputed: PLAYING or PAUSED from the bound service when it is in that
						// state, otherwise the cache's state for the file when the cache is bound,
						// followed by a download options update.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (uiHandler != null) {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										} else if (audioCache != null) {
											setStatusText(audioCache.getStatus(getCurrentFileUri()));
										}
									} else {
										if (audioCache != null) {
											setStatusText(audioCache.getStatus(getCurrentFileUri()));
										}
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}
						// The toast appears at once, alongside the status message.
						Toast.makeText(Podcast25967_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(intentAction)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					final String errorText = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (fromUri.equals(getCurrentFileUri())) {
						if (errorText != null && errorText.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorText));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						// STATUS must hold a CacheState name; valueOf throws for an unknown one,
						// while a null extra is skipped.
						final String status = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
						if (status != null) {
							final CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
							setStatusText(cacheStatus);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the cache service status for the given file if one exists, otherwise returns the provided default
	 *
	 * @param fileUri       the file Url
	 * @param defaultStatus the status to return if the cache service has no status for the given file
	 * @return the cache item state for the given file, or defaultStatus if the file status is {@link CacheItem.CacheState#NONE}
	 */
	private CacheItem.CacheState getCacheStatus(final String fileUri, final CacheItem.CacheState defaultStatus) {
		// For example, a cache state of DOWNLOADED is returned as is, while NONE, or no bound
		// cache, yields defaultStatus such as PLAYING.
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCache != null) {
			status = audioCache.getStatus(fileUri);
		}
		if (status == CacheItem.CacheState.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Starts playing the currently loaded playlist item
	 *
	 * @param mode the play mode to use
	 */
	private void startPlayback(final PlayMode mode) {
		// Nothing happens without a playlist or with an invalid trackIndex. The service receives
		// this playlist before any play intent, so the TRACK_INDEX it gets refers to the same
		// list.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Set the loaded playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Assets and local files play at once from the seek bar position, which is also
				// stored in the cache. For supported remote items a cached file plays, otherwise
				// STREAM mode streams and any other mode downloads with autoplay when canDownload
				// allows. Unsupported items, or ones neither local nor remote, are ignored.
				if (item.isAsset() || item.isLocalFile()) {
					// Start audioService service
					final Intent serviceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
					// The seek bar holds milliseconds, so a bar at 90000 asks the service to start
					// 90 s in.
					final int startPosition = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", startPosition);
					if (audioCache != null) {
						audioCache.setPosition(item.uri, startPosition);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBindAudio(serviceIntent);
				} else if (!item.isUnsupported() && item.isRemote()) {
					// Cacheable file: play from cache, stream it or download it first
					if (audioCache != null) {
						if (audioCache.isDownloaded(item.uri)) {
							// Play cached file
							final Intent serviceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
							final int startPosition = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", startPosition);
							audioCache.setPosition(item.uri, startPosition);
							// The label reads STREAMING when the service is already streaming this
							// same file, PLAYING otherwise.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								setStatusText(CacheItem.CacheState.STREAMING);
							} else {
								setStatusText(CacheItem.CacheState.PLAYING);
							}
							startAndBindAudio(serviceIntent);
						} else if (mode == PlayMode.STREAM) {
							// File not downloaded, stream it
							final Intent serviceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
							final int startPosition = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", startPosition);
							audioCache.setPosition(item.uri, startPosition);
							// Conversely, when the service is already playing this file from local
							// storage the label reads PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
								setStatusText(CacheItem.CacheState.PLAYING);
							} else {
								setStatusText(CacheItem.CacheState.STREAMING);
							}
							startAndBindAudio(serviceIntent);
						} else if (canDownload(item.uri)) {
							// Download file first
							final String filename = item.uri;
							if (filename != null && filename.length() > 0) {
								// Downloading needs external storage; the seek position is stored
								// first so the cache holds it when the download finishes, and a
								// false result from download raises a toast.
								if (CachePreferences.isExternalStorageAvailable()) {
									audioCache.setPosition(item.uri, getSeekPosition());
									boolean download = audioCache.download(filename, false, true);
									if (!download) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Remote items cannot be played at all without the cache service bound.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Starts the audio service with the given intent and binds to it if not already bound
	 *
	 * @param intent the intent to start the audio service with
	 */
	private void startAndBindAudio(Intent intent) {
		// startService keeps the service running independently of the binding. If no binding
		// exists one is requested and onServiceConnected will refresh the UI; if already bound
		// that callback will not come again, so the refresh happens here.
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Pauses playback
	 */
	private void pausePlayback() {
		// Pause applies only when the service is on this playlist and this track. The cache entry
		// is marked PAUSED before the PAUSE intent is sent.
		if (audioService != null && playlist != null) {
			final boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
			if (playlistMatch && audioService.currentTrackIndex == trackIndex) {
				if (audioCache != null) {
					audioCache.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
				}
				final Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(audioServiceIntent);
			}
		}
	}

	/**
	 * Updates menu items that control downloading based on file download state
	 */
	private void updateDownloadMenuItems() {
		// Each option changes only when its visibility actually differs, and the menu is
		// invalidated only then, so the frequent progress broadcasts that call this do not rebuild
		// the menu each time.
		boolean menuChanged = false;
		if (audioCache != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean hasAudio = item != null && item.isRemote() && !audioCache.isDownloaded(fileUri);

			if (downloadItem != null) {
				final boolean isVisible = downloadItem.isVisible();
				final boolean newVisible = hasAudio && canDownload(fileUri);
				if (isVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel is shown here only while the cache reports DOWNLOADING for a remote,
				// uncached item.
				final boolean newVisible = hasAudio && (audioCache != null && audioCache.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING);
				if (isVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				final boolean isVisible = deleteItem.isVisible();
				final boolean newVisible = item != null && item.isRemote() && audioCache.isDownloaded(getCurrentFileUri());
				if (isVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Loads a track into the episode view
	 *
	 * @param trackIndex the index of the track to load. No action is taken if the playlist has no item at that index
	 */
	private void loadTrack(int trackIndex) {
		// Fills title, position, date, description and artist views for the item, then syncs
		// status, seek position, menus, buttons and blink with the service. The parameter shadows
		// the field, which is assigned only once an item exists.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String detail = item.description;

				final String dateString;
				if (item.date != null && item.date.length() > 0) {
					final Date itemDate = DateParser.parse(item.date);
					final Date now = new Date();
					if (itemDate != null) {
						// A parseable date becomes an abbreviated relative span measured against
						// now at minute resolution; an unparseable one is shown as stored, and a
						// missing one hides the date view.
						dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				} else {
					dateString = "";
				}

				TextView view = (TextView) findViewById(R.id.title_text);
				if (view != null) {
					view.setText(title);
				}
				view = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown one-based: trackIndex 0 in a playlist of 12 fills x_of_y with 1 and
					// 12.
					final String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(text);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				view = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (view != null) {
						view.setText(dateString);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				view = (TextView) findViewById(R.id.description_text);
				if (view != null) {
					// A null description shows the no_description string; an empty one is shown as
					// empty.
					if (detail != null) {
						view.setText(detail);
					} else {
						view.setText(getString(R.string.no_description));
					}
				}

				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artist = (TextView) findViewById(R.id.artist_text);
				String artistText = item.artist != null ? item.artist : "";
				// Without an artist, the artist heading, divider and text are hidden.
				if (artistText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(artistText);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				updateStatusFor(item.uri);
				// item.duration is in seconds while the seek bar works in milliseconds, so 1800 s
				// sets a maximum of 1800000. A duration of 0 leaves the previous total and
				// maximum.
				if (item.duration > 0) {
					this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Order matters: the cache status is set first, then the saved position, and the
				// service-derived state below can overwrite both when this is the active track.
				updateProgressFor(item.uri);
				updateGotoMenuItem();
				updateDownloadMenuItems();
				if (audioService != null) {
					final boolean isCurrent = isCurrentTrackActive();
					updateButtons(isCurrent && audioService.isPlaying());
					// State is taken from the service only when it is on this track; otherwise
					// playbackState is null, none of the branches match, and the blink has already
					// been stopped.
					final AudioService.PlaybackState playbackState = isCurrent ? audioService.getState() : null;
					if (!isCurrent) {
						stopBlink();
					}
					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlink();
						setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetPlaybackUi();
						stopBlink();
						setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							final AudioItem current = playlist.getItem(this.trackIndex);
							if (current != null && current.isRemote() && (audioCache == null || !audioCache.isDownloaded(current.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				String pageTitle = "Podcast";
				pageTitle += " (" + ActivityIds.getName(this, contentId) + ")";
			}
		}
	}


	/**
	 * Updates the total time text view
	 *
	 * @param totalTime the text to set the total time text view to
	 */
	private void setTotalTime(final String totalTime) {
		// Looked up lazily and kept in the field.
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Updates the current time text view
	 *
	 * @param currentTime the text to set the current time text view to
	 */
	private void setCurrentTime(final String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Syncs the seek bar, the time texts and the play/pause buttons with the audio service
	 */
	private void refreshPlaybackUi() {
		// seekBar is looked up afresh because onStop clears it. When the service is prepared on
		// this exact track, its duration and position in milliseconds drive the bar and texts and
		// seekUpdater is scheduled 1000 ms out while playing; otherwise the position saved in the
		// cache, or 0, is shown.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean bailout = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			bailout = bailout && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && bailout) {
				seekBar.setMax(audioService.getDuration());
				final int currentPos = audioService.getPosition();
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.formatMillis(currentPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCache != null && item != null) {
					final int lastPosition = audioCache.getSavedPosition(item.uri);
					if (lastPosition > 0) {
						seekBar.setProgress(lastPosition);
						setCurrentTime(TimeFormatter.formatMillis(lastPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or item the bar goes to 0 and the time text keeps
					// its previous value.
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the previous one on each refresh. Dragging seeks the service
			// only when it is on this track, but the time text and cached position always follow,
			// so the next play starts from the dragged point through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean bailout = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						bailout = bailout && audioService.currentTrackIndex == trackIndex;
						if (bailout) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCache != null) {
							audioCache.setPosition(getCurrentFileUri(), progress);
						}
					}
				}
			});
			// bailout here means the service is on this track, so the pause button shows only for
			// this episode's active playback.
			updateButtons(audioService.isPlaying() && bailout);
		}
	}

	/**
	 * Updates the pause and play buttons based on the playing state
	 *
	 * @param playing {@code true} if playback is in progress and the pause button should be shown, {@code false} if playback has stopped and the play button should be shown
	 */
	private void updateButtons(boolean playing) {
		// Playing shows the pause button and makes a tap anywhere on the button row pause;
		// otherwise the play button shows and the row starts playback.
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
			buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns {@code true} if the given URI is queued for download or downloading, otherwise returns {@code false}
	 *
	 * @param filename the file URI to check
	 * @return {@code true} if the given URI is queued for download or downloading, otherwise returns {@code false}
	 */
	private boolean isQueuedOrDownloading(String filename) {
		// False when the cache service is unbound.
		if (audioCache != null) {
			CacheItem.CacheState status = audioCache.getStatus(filename);
			return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		}
		return false;
	}

	/**
	 * Returns {@code true} if the given URI is not already cached or queued for download, otherwise returns {@code false}
	 *
	 * @param filename the file URI to check
	 * @return {@code true} if the given URI is not already cached or queued for download, otherwise returns {@code false}
	 */
	private boolean canDownload(String filename) {
		// Any state other than the four listed allows a download, for example NONE, STREAMING or
		// PAUSED; without the cache service nothing can be downloaded.
		if (audioCache != null) {
			CacheItem.CacheState status = audioCache.getStatus(filename);
			return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
		}
		return false;
	}

	/**
	 * Visible when the service plays this playlist, an episode is shown and the playlist's current
	 * index is a different one; the menu is invalidated only on an actual change.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			final boolean newVisible;
			final boolean isVisible = gotoTrackItem.isVisible();
			newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (isVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the bar and time text as they are.
	 */
	private void updateProgressFor(String fileUri) {
		if (audioCache != null) {
			final int lastPosition = audioCache.getSavedPosition(fileUri);
			if (lastPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(lastPosition);
					setCurrentTime(TimeFormatter.formatMillis(lastPosition));
				}
			}
		}
	}

	private void updateStatusFor(String fileUri) {
		// Without the cache service the status text is left unchanged.
		if (audioCache != null) {
			setStatusText(audioCache.getStatus(fileUri));
		}
	}

	/**
	 * Returns {@code true} if this activity represents the currently open file URI
	 *
	 * @param fileUri the file to check
	 * @return {@code true} if the given file is the currently opened one, otherwise returns {@code false}
	 */
	private boolean isCurrentFile(String fileUri) {
		// Null and empty URIs never match.
		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the currently active file URI
	 *
	 * @return the currently active file URI or {@code "" } if {@code playlist} is {@code null}
	 */
	private String getCurrentFileUri() {
		// Yields "" when there is no playlist or no item at trackIndex. isCurrentFile and every
		// receiver reject empty URIs, so broadcasts never match while no track is loaded.
		final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Looked up lazily; returns null when the layout has no seek bar, and callers read the field
	 * directly after this non-null check.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Seek bar progress in milliseconds, or 0 without a bar; startPlayback sends it as SEEK_TO.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Resets the elements that display the current playback position
	 */
	private void resetPlaybackUi() {
		// Used when playback stops or a state broadcast concerns another episode.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Starts blinking the current time
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops blinking the current time and leaves it visible
	 */
	private void stopBlink() {
		// Forces the text visible so stopping mid-cycle does not leave the time hidden.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service once a second, updating the bar only when the service is on this track,
	 * and reschedules itself only while playing, so a pause or stop ends the loop until
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean bailout = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					bailout = bailout && audioService.currentTrackIndex == trackIndex;
					if (bailout) {
						int currentPos = audioService.getPosition();
						if (currentPos > 0) {
							seekBar.setProgress(currentPos);
							setCurrentTime(TimeFormatter.formatMillis(currentPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	private void setStatusText(CacheItem.CacheState statusId) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY blank the status; every other state shows its own label.
			if (statusId == CacheItem.CacheState.STOPPED || statusId == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(statusId.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		// A swatchColor of -1 leaves the control and header backgrounds unchanged; the tint is
		// still applied from textColor, or from the theme when that is -1 too.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}

			final LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			// The toolbar theme's text colour is used; if the attribute does not resolve (0),
			// tintColor keeps its current value.
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			// Apply the provided color
			tintColor = textColor;
		}

		// SRC_IN recolours the icons' visible pixels with the tint while keeping their shape.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
