/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel or delete its audio. onStart binds an audio playback service and an audio
 * cache service and registers three broadcast receivers; onStop saves the cache and releases all
 * of them. The bound service references, currentPlaylist and trackIndex are the shared state that
 * every handler reads. loadTrack fills the views for one playlist index, and playTrack starts
 * playback directly, by streaming, or by asking the cache to download first. Broadcasts from the
 * services then drive the seek bar, status text, play/pause buttons and menu visibility, mostly
 * filtered to the track on screen.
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

public class Podcast25971_Episode extends MivorioActivity {

	/**
	 * serviceBindRequested is set when bindService is called and serviceBound only once
	 * onServiceConnected receives a live service. onStart binds only when both are false. onStop
	 * unbinds when either is true, so a bind still pending is released as well.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Same pair of flags for the cache service. cacheBound is set in onServiceConnected before the
	 * service reference is checked for null.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Taken from Podcast25971_PlaylistManager. When the service already holds an equivalent list,
	 * it is swapped for the service's own instance, so getCurrentIndex reflects what the service
	 * is actually playing.
	 */
	private Playlist currentPlaylist;
	/**
	 * Index in currentPlaylist of the episode on screen, with -1 meaning none is loaded yet. It is
	 * stored under "Track" in the saved state and compared against the service's currentTrackIndex
	 * everywhere the code asks whether this track is the active one.
	 */
	private int trackIndex = -1;
	/**
	 * Resolved once in onCreate through ActivityIds and used to build the analytics name in
	 * loadTrack.
	 */
	int activityId = -1;

	private AudioService audioService;
	private AudioCacheService audioCache;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ProgressBar downloadProgress;
	private TextView statusView;
	/**
	 * Static and shared by all instances. It gates the download entries in both the options menu
	 * and the context menu.
	 */
	private static boolean downloadsEnabled = false;
	private MenuItem goToItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShare = false;
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences on every onStart. Plain play clicks
	 * and context item 15 use it; context item 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;
//Region Blink feature
	private int toolbarColor;
	/**
	 * Flipped on each timer tick, so the current-time label alternates between visible and
	 * invisible while a paused track is shown.
	 */
	private boolean blinkVisible;
	/**
	 * The task only toggles visibility. startBlink and stopBlink control it, and stopBlink also
	 * forces the label visible so it never stays hidden after blinking stops.
	 */
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		});
	//endregion

	private final Handler handler = new Handler();

	/**
	 * Tint for the play/pause icons and the header texts. applyColor overwrites it from the
	 * toolbar theme or from the swatch title color.
	 */
	private int contentColor = 0xdfffffff;
	/**
	 * The listeners are kept as fields so updatePlayPauseButtons can swap which one the whole
	 * buttons area uses.
	 */
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();

	// service interaction
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Reconciles this screen's playlist with the service's. If the service's list is empty,
		// ours is handed over. If it is equivalent, we adopt the service's instance. If it differs
		// and the service is not Preparing, Playing or Paused, ours replaces it. If it differs and
		// the service is busy, the service is left alone. Example: while another list is Playing,
		// opening this episode leaves that playback running.
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference that can yield null. In that case nothing below runs
			// and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService != null) {
				serviceBound = true;
				updateSeekBar();
				if (currentPlaylist != null) {
					Playlist tempPlaylist = audioService.getPlaylist();
					if (tempPlaylist == null || tempPlaylist.size() == 0) {
						audioService.setPlaylist(currentPlaylist);
						// Player type 2 is the same value this class sends in PLAYER_TYPE extras
						// and checks in STATE_CHANGED broadcasts and at the adoption check below.
						audioService.playerType = 2;
					}
					else if (currentPlaylist.isSameAs(tempPlaylist)) {
						currentPlaylist = tempPlaylist;
					}
					else if (!(tempPlaylist.playbackState == AudioService.PlaybackState.Preparing
							|| tempPlaylist.playbackState == AudioService.PlaybackState.Playing
							|| tempPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 2;
					}

					// The menu is rebuilt so onPrepareOptionsMenu can re-evaluate the
					// go-to-current-track item now that a service is present.
					supportInvalidateOptionsMenu();
					// If the shown track is the service's current one and playback is paused on
					// the same item, the time label starts blinking straight away, matching what
					// the Paused broadcast would do.
					if (audioService != null
							&& currentPlaylist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem item = currentPlaylist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							startBlink();
					}
				} else { // No playlist, just try to set the controls
					// With no playlist of our own, the service's list is adopted only when it was
					// set by this player type and its owner matches this class, either by equal
					// class name or by the class name containing ownerName. Its current track is
					// then displayed.
					Playlist tempPlaylist = audioService.getPlaylist();
					if (tempPlaylist != null && tempPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String className = Podcast25971_Episode.this
									.getClass().getName();
							if (className.equals(tempPlaylist.ownerClassName)
									|| className.contains(tempPlaylist.ownerName)) {
								currentPlaylist = tempPlaylist;
								loadTrack(currentPlaylist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// serviceBindRequested stays set here, so onStart will not issue a second bind until
		// onStop clears both flags.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		audioService = null;
	}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCache != null) {
				// The cache state file name is fixed. onStop saves the same name, and the LOADED
				// broadcast is matched against it.
				audioCache.loadCache("Podcast25971_cache.dat");
				// Restore the cached status and position of the current track.
				if (currentPlaylist != null) {
					// trackIndex may still be -1, in which case getItem yields no item and only
					// the menu items are refreshed.
					AudioItem item = currentPlaylist.getItem(trackIndex);
					if (item != null) {
						refreshStatusFor(item.uri);
						// The saved position is restored only when the service is not already on
						// this playlist and track. In that case the live position from
						// updateSeekBar wins. Example: service playing this episode at 2:10 while
						// the cache holds 1:00 leaves 2:10 on the bar.
						boolean streamFromStart = true;
						if (audioService != null) {
							Playlist tempPlaylist = audioService.getPlaylist();
							streamFromStart = !(currentPlaylist.isSameAs(tempPlaylist)
									&& audioService.currentTrackIndex == trackIndex);
						}
						if (streamFromStart)
							restoreProgress(item.uri);
					}
					updateDownloadMenuItems();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The toolbar title is a fixed string resource, not the episode title; loadTrack writes
		// the episode title into title_text.
		setToolbarTitle(R.string.Podcast25971_activity_title);

		// The buttons area and both buttons are registered for the context menu, so a long press
		// on any of them opens the playback and download menu built in onCreateContextMenu.
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}
		// Resolved only once per instance because the field starts at -1.
		if (activityId == -1)
			activityId = ActivityIds.getId(this,
		"com.mivorio.dev245803.app668938.Podcast25971");
		// Restore the track from the saved state
		if (savedInstanceState != null) {
			// onSaveInstanceState always writes this key, so a recreated activity gets back the
			// index it was showing, possibly -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (currentPlaylist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// If no track is loaded and we have a playlist, take the track index
		// from the TRACK_INDEX intent extra.
		if (currentPlaylist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// This local shadows the field. loadTrack assigns the field only when the playlist
				// has an item at that index, so -1 or an out-of-range extra leaves the field
				// untouched.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				currentPlaylist = Podcast25971_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		// Hardware volume keys on this screen adjust the music stream, the one the audio service
		// plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// -1 selects the text color from the toolbar theme until onToolbarSwatchReady supplies a
	// swatch color.
	applyColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References are kept so onPrepareOptionsMenu, updateGotoItem and updateDownloadMenuItems
		// can toggle visibility without searching the menu again. They are null until the menu has
		// been created.
		goToItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
  return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to item appears only when our playlist is the service's and the playlist's
		// current index differs from the one on screen. Example: service playing index 3 while
		// viewing index 5 shows it; viewing 3 hides it.
		if (goToItem != null) {
			if (currentPlaylist == null || audioService == null)
				goToItem.setVisible(false);
			else {
				boolean playlistMatch = currentPlaylist.isSameAs(audioService
						.getPlaylist());
				int currentIndex = currentPlaylist.getCurrentIndex();
				goToItem.setVisible(playlistMatch
						&& currentIndex != -1
						&& currentIndex != trackIndex);
			}
		}
		// Download is offered for a remote, not-yet-downloaded item whose cache state allows it.
		// Cancel is offered when that item is queued or downloading. Delete is offered when the
		// remote item is already downloaded. Without downloads enabled, a bound cache or a
		// playlist, all three are hidden.
		if (downloadsEnabled && audioCache != null && currentPlaylist != null) {
				String url = getCurrentUrl();
				boolean cacheableItem = false;
				AudioItem trackItem = currentPlaylist.getItem(trackIndex);
				if (trackItem != null && trackItem.isRemote() && !audioCache.isDownloaded(url))
					cacheableItem = true;
				if (downloadItem != null)
					downloadItem.setVisible(cacheableItem
							&& canDownload(url));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(cacheableItem && isQueued(url));
			if (deleteItem != null)
				deleteItem.setVisible(trackItem != null && trackItem.isRemote() && audioCache.isDownloaded(url));
		} else {
				if (downloadItem != null)
					downloadItem.setVisible(false);
				if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.preferences:
  Intent settingsActivity = new Intent(this,
				PodcastPreferences.class);
		startActivity(settingsActivity);
			handled = true;
			break;
		case R.id.share:
		{
			// Builds "title (artist, album, date) uri", dropping absent parts and any date
			// DateParser cannot read. Example: title "Ep 1", artist "Host", no album, a parseable
			// date, uri U gives "Ep 1 (Host, <abbreviated date>) U". With a playlist but no item
			// at trackIndex, the text stays empty.
			String textToShare = "";
			String titleText = getTitle().toString();
			if (currentPlaylist != null) {
				AudioItem trackItem = currentPlaylist.getItem(trackIndex);
				if (trackItem != null) {
					String title = trackItem.title;
					String artist = trackItem.artist;
					String album = trackItem.album;
					String date = trackItem.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", ";
								title += album;
							}
							if (hasDate) {
								Date dateParsed = DateParser.parse(date);
								if (dateParsed != null) {
									title += ", ";
									title += DateUtils.formatDateTime(this, dateParsed.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date dateParsed = DateParser.parse(date);
								if (dateParsed != null) {
									title += ", ";
									title += DateUtils.formatDateTime(this, dateParsed.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date dateParsed = DateParser.parse(date);
							if (dateParsed != null) {
								title += DateUtils.formatDateTime(this, dateParsed.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					title += " ";
					title += trackItem.uri;
					textToShare = title;
				}
			} else {
				// With no playlist, the activity title is shared instead of episode details.
				textToShare = titleText;
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The assembled text is placed into the listening_to string resource before sending,
			// so the share sheet receives that wrapped sentence rather than the bare details.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(
					R.string.listening_to, textToShare));
			startActivity(sendIntent);
		handled = true;
			break;
		}
		case R.id.goto_current_track:
			// Jumps the display to whatever index the playlist reports as current. When the
			// playlist has none (-1), or there is no playlist, a toast explains why nothing
			// happened.
			if (currentPlaylist != null) {
				int currentIndex = currentPlaylist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		handled = true;
		break;
		case R.id.stop:
			// Stop goes to the service as a STOP intent, and only when the service is on this
			// screen's playlist, so another list's playback is not interrupted from here.
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
		handled = true;
	break;
		case R.id.rewind:
			// Nothing to rewind when no service is bound or it is on another playlist.
			if (isPlaylistActive() == false)
				;
			else {
				// Seeks the service to the start and clears the cached position of the playlist's
				// current item, which is the one playing. The visible bar is reset only if the
				// shown track is that active one.
				audioService.seekTo(0);
				if (audioCache != null && currentPlaylist != null) {
					AudioItem currentItem = currentPlaylist.getCurrentItem();
					if (currentItem != null)
						audioCache.setPosition(currentItem.uri, 0);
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
		case R.id.download:
			// With the cache bound the download is requested directly; otherwise a DOWNLOAD intent
			// starts the cache service with the same URI and AUTOPLAY false.
			if (audioCache != null)
				audioCache.download(getCurrentUrl(), false, false);
			else {
				Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
				startService(intent);
			}
		handled = true;
		break;
		case R.id.cancel_download:
			// Cancelling works only through a bound cache; without one the item is just reported
			// as handled.
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUrl());
		handled = true;
		break;
		case R.id.delete:
			// Delete follows the same pattern as download: a direct call when bound, otherwise a
			// DELETE intent to the cache service.
			if (audioCache != null)
				audioCache.deleteCachedFile(getCurrentUrl());
			else {
				Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
		handled = true;
		break;
		default:
  handled = super.onOptionsItemSelected(item);
		}
	return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Ids 11 to 19 are the ones onCreateContextMenu adds. 11 is download-and-play: AUTOPLAY
		// true, or the direct call's third argument true, makes the DOWNLOADED broadcast start
		// playback.
		case 11 :
			if (audioCache != null)
				audioCache.download(getCurrentUrl(), false, true);
			else {
				Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case 12 :
			if (audioCache != null)
				audioCache.download(getCurrentUrl(), false, false);
			else {
				Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 13 :
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUrl());
			break;
		case 14 :
			// Stream ignores the preferred play mode; item 15 below uses it.
			playTrack(PlayMode.STREAM);
			break;
		case 15 :
			playTrack(playMode);
			break;
		case 16:
			// Pause is sent only when the shown track is the one the service is on.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case 17 :
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			break;
		case 18 :
			// Same rewind steps as the options-menu rewind, reached from the long-press menu.
			if (isPlaylistActive() == false)
				; // No music service or playlist
			else {
				audioService.seekTo(0);
				if (audioCache != null && currentPlaylist != null) {
					AudioItem currentItem = currentPlaylist.getCurrentItem();
					if (currentItem != null)
						audioCache.setPosition(currentItem.uri, 0);
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case 19 :
			if (audioCache != null)
				audioCache.deleteCachedFile(getCurrentUrl());
			else {
				Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			break;
		default :
			handled = super.onContextItemSelected(item);
	}
	return handled;

	}

@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without a bound cache and a playlist, the context menu shows only its header. A
			// remote item not yet downloaded gets download, cancel and stream choices. Local,
			// asset or downloaded items get play, pause and stop.
			if (audioCache != null && currentPlaylist != null) {
				AudioItem item = currentPlaylist.getItem(trackIndex);
				if (item != null && item.isRemote() && !audioCache.isDownloaded(getCurrentUrl())) {
					if (downloadsEnabled) {
						if (canDownload(getCurrentUrl())) {
							addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
					}
					if (isQueued(getCurrentUrl()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					// Streaming is offered only when the cache reports none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED for this URI.
					if (canPlay(getCurrentUrl())) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				} else {
					// With no service bound, isCurrentTrackActive returns false, so the condition
					// short-circuits and play is added without touching the service.
					if (audioService == null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying())
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
					} else {
						if (!isCurrentTrackActive() || !audioService.isPlaying())
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						if (isCurrentTrackActive() && audioService.isPlaying())
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						if (isCurrentTrackActive()
								&& (audioService.isPlaying() || audioService.isPaused()))
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				// Rewind is offered only once the bar has moved past the start.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				// Delete is offered for any downloaded URI, independent of the branch above.
				if (audioCache.isDownloaded(getCurrentUrl()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// TRACK_INDEX instead of the launch intent.
			setIntent(intent);
			Playlist playlist = Podcast25971_PlaylistManager
					.getCurrentPlaylist();
			// A null playlist from the manager keeps the current one rather than clearing it.
			if (playlist != null)
				currentPlaylist = playlist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			// An intent without TRACK_INDEX keeps the episode already on screen.
			if (index != -1)
				loadTrack(index);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written even when no track is loaded, so a restored activity may read -1 back.
		savedInstanceState.putInt("Track", trackIndex);
}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState. This bundle has also
		// been passed to onCreate.
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only fills the playlist when none is held. One obtained from the service in
		// onServiceConnected is kept.
		if (currentPlaylist == null) {
			currentPlaylist = Podcast25971_PlaylistManager.getCurrentPlaylist();
			currentPlaylist = Podcast25971_PlaylistManager.getCurrentPlaylist();
		}
		if (currentPlaylist != null) {
			// A previously shown index is reloaded to refresh views after the activity was
			// stopped. Otherwise the TRACK_INDEX extra of the current intent picks the episode.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}
		// Re-read on every start, so a change made in PodcastPreferences applies as soon as the
		// user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent servicePlay = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			// The START intent carries player type 2, the same tag used in every PLAY intent from
			// this class.
			servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(servicePlay, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent serviceCache = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(serviceCache, cacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers are created and registered once per start; onStop unregisters them and nulls
		// the fields, so the next onStart registers fresh ones.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}
		// The services are usually not connected yet at this point; onServiceConnected calls
		// updateSeekBar again once the audio service is available.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cache state is saved under the same file name loadCache read. Without a bound cache, a
		// SAVE_CACHE intent asks the service to do it.
		if (audioCache != null)
			audioCache.saveCache("Podcast25971_cache.dat");
		else {
			Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", "Podcast25971_cache.dat");
  startService(intent);
		}
			
			// Unbinding covers a bind still in progress as well as a completed one. Clearing both
			// flags lets the next onStart bind again.
			if (serviceBound || serviceBindRequested) {
				unbindService(audioConnection);
				serviceBound = false;
				serviceBindRequested = false;
				audioService = null;
			}
			if (cacheBound || cacheBindRequested) {
				unbindService(cacheConnection);
				cacheBound = false;
				cacheBindRequested = false;
				audioCache = null;
			}
			if (audioReceiver != null) {
				unregisterReceiver(audioReceiver);
				audioReceiver = null;
			}
			if (downloaderReceiver != null) {
				unregisterReceiver(downloaderReceiver);
				downloaderReceiver = null;
			}
			if (cacheReceiver != null) {
				unregisterReceiver(cacheReceiver);
				cacheReceiver = null;
			}
			// Stopping the blink leaves the time label visible for when the activity returns.
			stopBlink();
			// Clearing these forces fresh lookups later. A pending progressUpdater also finds
			// seekBar null and stops rescheduling itself.
			statusView = null;
			seekBar = null;
		}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		}
//Region Blink feature
	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}
	private void stopBlink() {
		// The timer is stopped before the label is forced visible, so a pending tick cannot hide
		// it again afterwards.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	//endregion

@Override
protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	/** Is this a 'details' activity? */
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	/** Can we 'navigate up' to the parent activity? */
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	/** Is the Toolbar (ActionBar) present in this activity? */
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// utility methods
	private String getCurrentUrl() {
		// Returns an empty string without a playlist or a loaded item; receivers reject empty
		// URIs before comparing.
		AudioItem item = (currentPlaylist != null ? currentPlaylist.getItem(trackIndex) : null);
		return (item != null ? item.uri : "");
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int titleColor) {
		// -1 means no toolbar swatch is available; the controls bar and episode header then keep
		// their layout colors. The title color, itself possibly -1, is applied either way.
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarColor);
		}
		applyColor(titleColor);
	}

	// -1 selects the color from the toolbar theme
	private void applyColor(int color) {
		// A theme attribute that resolves to 0 leaves contentColor at its previous value, which is
		// the field default on first use.
		if (color == -1) {
			int defaultTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (defaultTheme != 0) {
				contentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, defaultTheme));
			}
		} else {
			contentColor = color;
		}
		// SRC_IN keeps each icon's shape from its own alpha and paints it entirely in
		// contentColor.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(contentColor);
		// This local lookup does not fill the statusView field; showStatus and showStatusText find
		// the view themselves.
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(contentColor);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(contentColor);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(contentColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(contentColor);
	}

	private SeekBar getSeekBar() {
		// Looked up lazily, and again after onStop nulls the field.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private int getSeekPosition() {
		// Returns milliseconds when the bar is present and 0 otherwise. playTrack passes this as
		// SEEK_TO so playback resumes where the bar sits.
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void resetSeekBar() {
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		// Clears the bar and label together so they never disagree after a stop or an unrelated
		// state broadcast.
		setCurrentTime("0:00");
	}

	private boolean isPlaylistActive() {
		// Only checks that the service holds an equivalent playlist; the track may differ.
		// isCurrentTrackActive adds the index match.
		return (audioService != null
				&& currentPlaylist != null
				&& currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isCurrentTrackActive() {
		return (audioService != null
				&& currentPlaylist != null
				&& currentPlaylist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex);
	}

	private void updateSeekBar() {
		// Re-finds the seek bar on every call. When the service is prepared on the shown track, it
		// uses the live duration and position in milliseconds and schedules progressUpdater while
		// playing. Otherwise it shows the position the cache saved for this URI. Example: saved
		// 95000 shows 95000 on the bar with its formatMillis text.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isTrackActive = (currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && isTrackActive) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatMillis(duration));
				else
					setTotalTime("0:00");
				// Starts the once-a-second refresh loop. progressUpdater reposts itself only while
				// the service keeps playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
				} else {
					AudioItem item = (currentPlaylist != null ? currentPlaylist
							.getItem(trackIndex) : null);
					if (audioCache != null && item != null) {
						int position = audioCache.getSavedPosition(item.uri);
						// restore the saved position for this track
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						// Without a bound cache the bar is zeroed but the time label keeps its
						// text.
						seekBar.setProgress(0);
					}
				}
			// The listener is replaced on every call. A user drag seeks the service only when this
			// track is active, but the new position is always written to the cache for the shown
			// URI, so the next play starts there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						public void onStopTrackingTouch(SeekBar bar) {
						}

						public void onStartTrackingTouch(SeekBar bar) {
						}

						public void onProgressChanged(SeekBar bar, int progress,
								boolean fromUser) {
							if (fromUser && audioService != null) {
							boolean isTrackActive = (currentPlaylist != null
								&& currentPlaylist.isSameAs(audioService
										.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
								if (isTrackActive)
									audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCache != null)
								audioCache.setPosition(getCurrentUrl(), progress);
							}
						}
					});
			// Shows pause only when the service is playing and that playback is this track.
			updatePlayPauseButtons(audioService.isPlaying() && isTrackActive);
			}
		}

	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? this.pauseClick : playClick);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private boolean canPlay(String url) {
		// Without a bound cache nothing counts as playable, so no stream entry is offered.
		boolean playable = false;
		if (audioCache != null) {
			CacheItem.CacheState state = audioCache.getStatus(url);
			playable = state != CacheItem.CacheState.STREAMING
					&& state != CacheItem.CacheState.DOWNLOADING
					&& state != CacheItem.CacheState.DOWNLOADED
					&& state != CacheItem.CacheState.PLAYING
					&& state != CacheItem.CacheState.PAUSED;
		}
		return playable;
	}

	private boolean canDownload(String url) {
		boolean downloadable = false;
		if (audioCache != null) {
			CacheItem.CacheState state = audioCache.getStatus(url);
			// Downloadable unless the URI is queued, downloading, already downloaded or playing,
			// and only with a bound cache. States such as ERROR or CANCELLED allow a retry.
			downloadable = (state != CacheItem.CacheState.QUEUED
					&& state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED)
					&& state != CacheItem.CacheState.PLAYING;
		}
		return downloadable;
	}

	private boolean isQueued(String url) {
		boolean queued = false;
		if (audioCache != null) {
			CacheItem.CacheState state = audioCache.getStatus(url);
			// Queued covers both waiting and in-progress downloads, which is when a cancel makes
			// sense.
			queued = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
		}
		return queued;
	}

	private void loadTrack(int index) {
		if (this.currentPlaylist != null) {
			// An index with no item, including -1, leaves trackIndex and every view unchanged.
			AudioItem item = currentPlaylist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title;
				title = item.title;
				String description;
				description = item.description;
				String relativeDate = "";
				// A parseable date becomes a short relative span against now at minute resolution.
				// An unparseable one is shown as written, and an empty one hides the date line.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date nowUTC = new Date();
					if (date != null) {
						relativeDate = DateUtils
								.getRelativeTimeSpanString(date.getTime(),
										nowUTC.getTime(), DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else
						relativeDate = item.date;
				}
				TextView title_text = (TextView) findViewById(R.id.title_text);
				if (title_text != null)
					title_text.setText(title);

				TextView track_text = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && currentPlaylist != null) {
					String track = "";
					// trackIndex is zero-based, so index 0 of a 12-item list displays as 1 of 12.
					track = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
							Integer.valueOf(currentPlaylist.size()));

					if (track_text != null) {
						track_text.setText(track);
						track_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (track_text != null)
						track_text.setVisibility(View.GONE);
				}
				TextView date_text = (TextView) findViewById(R.id.date_text);
				if (relativeDate != null && relativeDate.length() > 0) {
					if (date_text != null) {
						date_text.setText(relativeDate);
						date_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (date_text != null)
						date_text.setVisibility(View.GONE);
				}
				TextView description_text = (TextView) findViewById(R.id.description_text);
				if (description_text != null) {
					if (description != null)
						description_text.setText(description);
					else
						description_text.setText(getString(R.string.no_description));
				}
				TextView artist_heading_text = (TextView) findViewById(R.id.artist_heading);
				View artist_line = (View) findViewById(R.id.artist_line);
				TextView artist_text = (TextView) findViewById(R.id.artist_text);
				String artist;
				// A missing artist is treated as empty, which hides the artist heading, divider
				// and text together.
				artist = item.artist != null ? item.artist : "";
				if (artist.length() > 0) {
					if (artist_heading_text != null)
						artist_heading_text.setVisibility(View.VISIBLE);
					if (artist_line != null)
						artist_line.setVisibility(View.VISIBLE);
					if (artist_text != null) {
						artist_text.setText(artist);
						artist_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading_text != null)
						artist_heading_text.setVisibility(View.GONE);
					if (artist_line != null)
						artist_line.setVisibility(View.GONE);
					if (artist_text != null)
						artist_text.setVisibility(View.GONE);
				}
				refreshStatusFor(item.uri);
				// The item's duration is in seconds while the bar works in milliseconds. Example:
				// 1800 s shows 30:00 and sets the bar's max to 1,800,000. A duration of 0 leaves
				// the previous total and max in place.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// A saved position overrides the zeroed bar from a previous track, but only when
				// it is greater than 0.
				restoreProgress(item.uri);
				updateGotoItem();
				updateDownloadMenuItems();
				// Mirrors the STATE_CHANGED handling so a freshly loaded track shows the right
				// status at once. state stays null when this track is not the service's current
				// one, so none of the branches run and any blinking is stopped.
				if (audioService != null) {
					boolean isCurrent = isCurrentTrackActive();
					updatePlayPauseButtons(isCurrent && audioService.isPlaying());
					AudioService.PlaybackState state = isCurrent ? audioService.getState() : null;
					if (!isCurrent)
						stopBlink();
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						showStatus(resolveCacheState(getCurrentUrl(),
								CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						showStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						showStatus(resolveCacheState(getCurrentUrl(),
								CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (currentPlaylist != null) {
							AudioItem trackItem = currentPlaylist.getItem(trackIndex);
							// Buffering is shown only for remote items that are not yet in the
							// cache; local or downloaded items go straight to Playing.
							if (trackItem != null && trackItem.isRemote()
									&& (audioCache == null ||
											!audioCache.isDownloaded(trackItem.uri))
											)
								showStatusText(getString(R.string.buffering));
						}
					}
				}
				String analyticsName = "Podcast ("
						+ ActivityIds.getName(this, activityId) + ")";
			}
		}
	}

	private void updateGotoItem() {
		// Only calls supportInvalidateOptionsMenu when the visibility actually has to change, so
		// repeated loadTrack calls do not rebuild the menu each time.
		if (goToItem != null) {
			boolean visible = goToItem.isVisible();
			boolean shouldBeVisible = false;
			if (audioService != null) {
				if (trackIndex != -1 && isPlaylistActive()) {
					if (currentPlaylist == null
							|| currentPlaylist.getCurrentIndex() != trackIndex) {
						shouldBeVisible = true;
					}
				}
			}
			if (visible != shouldBeVisible) {
				goToItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void showStatus(CacheItem.CacheState state) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			// STOPPED and READY clear the status line; every other state shows the label the state
			// supplies.
			switch (state) {
			case STOPPED:
			case READY:
				statusView.setText("");
				break;
			default:
	statusView.setText(state.getLabel(this));
				break;
			}
		}
	}

	private void showStatusText(String text) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(text);
	}

	private void refreshStatusFor(String url) {
		if (audioCache != null) {
			showStatus(audioCache.getStatus(url));
		}
	}

	private CacheItem.CacheState resolveCacheState(String url,
			CacheItem.CacheState state) {
		CacheItem.CacheState resolvedState = (audioCache != null ? audioCache.getStatus(url)
				: CacheItem.CacheState.NONE);
		if (resolvedState == CacheItem.CacheState.NONE)
			resolvedState = state;
		return resolvedState;
	}

	private boolean isCurrentUrl(String url) {
		// Null or empty URIs never match, so the empty string getCurrentUrl returns without a
		// track matches nothing.
		return (url != null && url.length() > 0 && url.equals(getCurrentUrl()));
}

	private void updateDownloadMenuItems() {
		// Recomputes download, cancel and delete visibility from the cache and invalidates the
		// menu only if at least one changed. Receivers call it on every download event for the
		// shown URI.
		boolean changed = false;
		if (audioCache != null && currentPlaylist != null) {
			String url = getCurrentUrl();
			boolean cacheableItem = false;
			AudioItem trackItem = currentPlaylist.getItem(trackIndex);
			if (trackItem != null && trackItem.isRemote() && !audioCache.isDownloaded(url))
				cacheableItem = true;
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = cacheableItem && canDownload(url);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
			changed = true;
				}
			}
		if (cancelDownloadItem != null) {
			boolean visible = cancelDownloadItem.isVisible();
				// Here cancel is tied to DOWNLOADING alone, while onPrepareOptionsMenu also shows
				// it for QUEUED; the next menu preparation applies that wider rule.
				boolean shouldBeVisible = cacheableItem && (audioCache != null &&
						audioCache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
		if (visible != shouldBeVisible) {
			cancelDownloadItem.setVisible(shouldBeVisible);
			changed = true;
		}
		}
		if (deleteItem != null) {
			boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = trackItem != null && trackItem.isRemote() && audioCache.isDownloaded(url);
			if (visible != shouldBeVisible) {
				deleteItem.setVisible(shouldBeVisible);
				changed = true;
			}
		}
		}
		else {
			// With no cache or playlist every download-related item is hidden, again invalidating
			// only on a change.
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

	private void restoreProgress(String url) {
		if (audioCache != null) {
			// A saved position of 0 or less leaves the bar as it is, so a bar already set by the
			// live service is not zeroed.
			int position = audioCache.getSavedPosition(url);
			// restore the saved position for this track
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}

	private void pausePlayback() {
		if (audioService != null && currentPlaylist != null) {
			// Marks the cache entry PAUSED before sending PAUSE, so the status reported for the
			// URI matches the service once the state broadcast arrives.
			boolean isTrackActive = (currentPlaylist != null
					&& currentPlaylist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			if (isTrackActive) {
				if (audioCache != null)
					audioCache.setStatus(getCurrentUrl(),
							CacheItem.CacheState.PAUSED);
				startService(new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class));
			}
		}
	}

	private class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playTrack(playMode);
		}
	}
	private class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private static void addMenuItem(ContextMenu menu, int itemID, int nameIndex) {
		// Skips an id already present, so an entry is never listed twice even if added from two
		// branches.
		if (menu.findItem(itemID) == null)
			menu.add(0, itemID, 0, nameIndex);
	}

	/**
	 * Static helper that takes the activity explicitly and caches the found bar in its
	 * downloadProgress field.
	 */
	private static void hideDownloadProgress(Podcast25971_Episode episode) {
		if (episode.downloadProgress == null)
			episode.downloadProgress = (ProgressBar) episode
					.findViewById(R.id.download_progress);
		if (episode.downloadProgress != null)
			episode.downloadProgress.setVisibility(View.GONE);
	}

	private void startAndBind(Intent intent) {
		// Starting the service as well as binding keeps playback running after onStop unbinds. If
		// already bound, only the seek bar is refreshed, since onServiceConnected will not fire
		// again.
		startService(intent);
		if (serviceBound == false) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else
		updateSeekBar();
	}

	private void playTrack(PlayMode mode) {
		// Requires a valid index. The service receives this playlist first so the TRACK_INDEX in
		// the PLAY intent refers to the same list. Local files and assets play directly. Remote
		// items play from the cache when downloaded, stream in STREAM mode, and otherwise start a
		// download-and-play. Unsupported items do nothing.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(this.currentPlaylist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = currentPlaylist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent servicePlay = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
					servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
							2);
					// The start position comes from the bar in milliseconds and is also stored in
					// the cache, so a later play or restore starts from the same point.
					int startPos = getSeekPosition();
					servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", startPos);
					if (audioCache != null)
						audioCache.setPosition(item.uri, startPos);
					showStatus(CacheItem.CacheState.PLAYING);
					startAndBind(servicePlay);
				} else if (item.isUnsupported()) {
					// streamable items are not started from here
				} else if (item.isRemote()) {
					if (audioCache != null) {
						if (audioCache.isDownloaded(item.uri)) {
							Intent servicePlay = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
							servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
									2);
							int startPos = getSeekPosition();
							servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", startPos);
							audioCache.setPosition(item.uri, startPos);
						// If the service is already streaming this very URI, the status says
						// STREAMING even though a cached copy now exists.
						if (audioService != null && this.isCurrentUrl(audioService.getCurrentItem().uri) &&
								audioService.isStreaming()) {
							// this item is currently being streamed
							showStatus(CacheItem.CacheState.STREAMING);
							}
						else
							showStatus(CacheItem.CacheState.PLAYING);
							startAndBind(servicePlay);
						} else if (mode == PlayMode.STREAM) {
							Intent servicePlay = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
							servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
									2);
							int startPos = getSeekPosition();
							servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", startPos);
							audioCache.setPosition(item.uri, startPos);
							// The reverse case: if the service is already playing this URI from
							// its local file, the status says PLAYING rather than STREAMING.
							if (audioService != null && this.isCurrentUrl(audioService.getCurrentItem().uri) &&
									audioService.isPlayingLocalFile()) {
								// this item is currently playing from the local file
								showStatus(CacheItem.CacheState.PLAYING);
							}
							else
								showStatus(CacheItem.CacheState.STREAMING);
							startAndBind(servicePlay);
						} else if (canDownload(item.uri)) {
							String url = item.uri;
							if (url != null && url.length() > 0) {
								// Downloading needs external storage; without it a toast is shown
								// and nothing is queued.
								if (CachePreferences.isExternalStorageAvailable()) {
									audioCache.setPosition(item.uri, getSeekPosition());
									// Uses the same arguments as the download-and-play context
									// entry, so the DOWNLOADED broadcast later starts playback. A
									// false return means the cache did not start it.
									boolean started = audioCache.download(url, false, true);
									if (started == false) {
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Remote items cannot be played without the cache service, even in stream
						// mode, because its status and positions are needed.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// STATE_CHANGED is applied only for player type 2, when the playlist's current index
			// is the shown one and the broadcast item matches it. Any other STATE_CHANGED resets
			// the bar and buttons to not playing. A missing or unknown STATE string makes valueOf
			// throw.
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
				int player = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
						0);
				AudioItem item = intent
						.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
				if (player == 2
						&& currentPlaylist != null && item != null
						&& currentPlaylist.getCurrentIndex() == trackIndex
						&& item.isSameAs(currentPlaylist.getCurrentItem())) {
					AudioService.PlaybackState audioState = AudioService.PlaybackState
							.valueOf(state);
					updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);
					if (audioState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						showStatus(resolveCacheState(getCurrentUrl(),
								CacheItem.CacheState.PLAYING));
					} else if (audioState == AudioService.PlaybackState.Paused) {
						startBlink();
						showStatus(CacheItem.CacheState.PAUSED);
					} else if (audioState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						showStatus(resolveCacheState(getCurrentUrl(),
								CacheItem.CacheState.STOPPED));
					} else if (audioState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (currentPlaylist != null) {
							AudioItem trackItem = currentPlaylist
									.getItem(trackIndex);
							if (trackItem != null
									&& trackItem.isRemote()
									&& (audioCache == null || !audioCache
											.isDownloaded(trackItem.uri)))
								showStatusText(getString(R.string.buffering));
						}
					}
					// Once playback is running, the go-to item is re-evaluated against the new
					// current index.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
			}
			} else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts carry the file URI and a millisecond position. Matching ones
				// move the bar and are written to the cache, so the position survives the service
				// going away.
				String url = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				if (isCurrentUrl(url)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCache != null)
						audioCache.setPosition(url, position);
				}
			} else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
				// Loads the service's new track when it differs from the shown one. This is not
				// filtered by player type, and an index of -1 changes nothing in loadTrack.
				int index = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
				if (index != trackIndex)
					loadTrack(index);
			} else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
				// Service errors are shown only while a service is bound.
				if (audioService != null) {
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				// The cache reports loads by file name; only this screen's file triggers a menu
				// refresh.
				if (filename != null
						&& filename.equals("Podcast25971_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				// Download-state broadcasts for other URIs are ignored so an unrelated download
				// does not change this screen.
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUrl())) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar hides and
				// the menu updates. Playback then starts or the status shows DOWNLOADED, depending
				// on AUTOPLAY.
				String from = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUrl())) {
						hideDownloadProgress(Podcast25971_Episode.this);
						updateDownloadMenuItems();
						boolean play = intent.getBooleanExtra(
								"com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
						// AUTOPLAY is set when the download was requested as download-and-play.
						// The cache records PLAYING with the service's position when the service is
						// prepared on this track. Otherwise position is -1 and the variant without a
						// position is used.
						if (play) {
							Intent servicePlay = new Intent(
									"com.mivorio.dev245803.app668938.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							showStatus(CacheItem.CacheState.PLAYING);
							if (from != null && audioCache != null && currentPlaylist != null) {
								int position = (isCurrentTrackActive() && audioService.isPrepared() ? audioService.getPosition() : -1);
								if (position != -1)
									audioCache.setPositionAndState(from, position, CacheItem.CacheState.PLAYING);
								else
									audioCache.setStatus(from, CacheItem.CacheState.PLAYING);
							}
							// Only the track index and player type are sent; this PLAY intent
							// carries no SEEK_TO extra.
							servicePlay.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
									trackIndex);
							servicePlay
									.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
											2);
							startAndBind(servicePlay);
						} else {
							showStatus(CacheItem.CacheState.DOWNLOADED);
							if (from != null && audioCache != null && currentPlaylist != null) {
								int position = (isCurrentTrackActive() && audioService.isPrepared() ? audioService.getPosition() : -1);
								if (position != -1)
									audioCache.setPositionAndState(from, position, CacheItem.CacheState.DOWNLOADED);
								else
									audioCache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
							}
						}

					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUrl())) {
						// Shows a deleted message, and 4.5 seconds later replaces it with the live
						// playback status or the cache's status and refreshes the menu. The toast
						// appears immediately.
						showStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showStatus(CacheItem.CacheState.PAUSED);
										} else if (audioCache != null) {
											showStatus(audioCache
													.getStatus(getCurrentUrl()));
										}
									} else if (audioCache != null) {
										showStatus(audioCache
												.getStatus(getCurrentUrl()));
									}
									updateDownloadMenuItems();
								}
							}, 4500);
		}
						Toast.makeText(
								Podcast25971_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
				} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUrl())) {
						// A cancelled download shows its status and brings the download item back
						// through the menu refresh.
						showStatus(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
				} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUrl())) {
						String message = intent
								.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
						// A non-empty message from the cache is shown inside the error_message
						// string; otherwise the generic ERROR label is used.
						if (message != null && message.length() > 0) {
							showStatusText(
									context.getString(R.string.error_message,
											message));
						} else {
							showStatus(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file and the new state by enum name; an unknown name
				// makes valueOf throw.
				String file = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentUrl())) {
					String status = intent
							.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
					if (status != null) {
						CacheItem.CacheState state = CacheItem.CacheState
								.valueOf(status);
						showStatus(state);
						updateDownloadMenuItems();
					}
				}
	}
}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUrl())) {
						long progress = intent.getLongExtra(
								"com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra(
								"com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows both byte counts and the bar tracks
						// progress. With total 0, meaning unknown length, only the downloaded size
						// is shown and the bar is left as it was.
						if (total > 0) {
							showStatusText(TimeFormatter.formatProgress(
										context, progress,
										total,
										context.getString(R.string.downloading_x_of_y_bytesize)));
							// Max and progress pass through the same toProgressValue scaling, so the
							// bar compares like with like. The bar hides once progress reaches the
							// total.
							int progressValue = TimeFormatter.toProgressValue(progress);
							int totalValue = TimeFormatter.toProgressValue(total);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(totalValue);
								downloadProgress.setProgress(progressValue);
								// Example: progress equal to total gives equal scaled values, so
								// the bar switches to GONE; anything less keeps it VISIBLE.
								downloadProgress
										.setVisibility(progressValue < totalValue ? View.VISIBLE
												: View.GONE);
							}
						} else {
							showStatusText(TimeFormatter.formatSize(context,
									progress,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUrl())) {
						showStatus(CacheItem.CacheState.CANCELLED);
						// Cancel and error both hide the bar, since no further PROGRESS broadcast
						// will update it for this URI.
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);
						updateDownloadMenuItems();
					}
				}
		} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentUrl())) {
						String message = intent
								.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							showStatusText(context.getString(
									R.string.error_message, message));
						} else {
							showStatus(CacheItem.CacheState.ERROR);
						}
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);
						updateDownloadMenuItems();
					}
				}
	}
}
	}

	/**
	 * Posted by updateSeekBar while playing, this repeats every 1000 ms. Each run refreshes the
	 * bar only when the service is on the shown track, and reposts only while the service is still
	 * playing. A pause therefore ends the loop after one last update, and onStop ends it by
	 * nulling seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// If we are not bound to service, or if we are destroyed,
			// don't look at anything.
			if (seekBar == null || audioService == null) {
				return;
			} else if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isTrackActive = (currentPlaylist != null
						&& currentPlaylist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				if (isTrackActive) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
		}
		}
	};

}
