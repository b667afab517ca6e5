/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services: AudioService plays audio, and AudioCacheService caches files and resume
 * positions. onStart takes the playlist from Podcast25962_PlaylistManager, loads the track from
 * saved state or the TRACK_INDEX extra, binds both services and registers three broadcast
 * receivers. onStop saves the cache file, unbinds both services and unregisters the receivers. The
 * service connection callbacks reconcile playlists and refresh the UI; after that, broadcasts keep
 * the buttons, seek bar, status line and menu items in step with the services. User actions become
 * direct service calls while a service is bound, and start intents otherwise; trackIndex names the
 * episode shown, which may differ from the one playing.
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
 * Overrides MivorioActivity hooks to supply the layout, the toolbar behaviour, the parent screens
 * and the colours taken from the toolbar swatch.
 */
public class Podcast25962_Episode extends MivorioActivity {
	/**
	 * Gates every download-related menu entry: while false, onPrepareOptionsMenu hides download,
	 * cancel and delete, and the context menu adds no download entries.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Static, so all instances of this screen share one checker; only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate looks the id up by its class key; loadTrack later passes it to
	 * ActivityIds.getName.
	 */
	int activityId = -1;
	/**
	 * Index of the episode shown, -1 while none is loaded. Only loadTrack sets it, and only when
	 * the playlist has an item at that index. It is saved to the bundle under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	private FileDownloaderReceiver downloadReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Starts as STREAM but is re-read from PodcastPreferences on every onStart; the play button
	 * and the context Play entry use it.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Created on the thread that builds the activity; used only to restore the status text after
	 * the deleted-file message.
	 */
	private final Handler handler = new Handler();
	/**
	 * True from onServiceConnected until disconnect or onStop; onStop unbinds when this or
	 * cacheBindRequested is set.
	 */
	private boolean cacheBound;
	/**
	 * True only while the connection holds a non-null AudioService reference.
	 */
	private boolean audioBound;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection callback
	 * does not bind twice, and onStop still unbinds a bind that never connected.
	 */
	private boolean audioBindRequested;
	private boolean cacheBindRequested;
	/**
	 * Flipped on each blinkTask run to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkOn;
	/**
	 * May be swapped for the service's own Playlist instance when isSameAs matches, so later
	 * getCurrentIndex calls read the service's live index.
	 */
	private Playlist playlist;
	private int accentColor;
	/**
	 * The menu items are cached from onCreateOptionsMenu and stay null until the menu is inflated,
	 * so every updater checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView statusView;
	/**
	 * Default tint until applyIconColor resolves a colour from the toolbar theme or the swatch
	 * callback.
	 */
	private int iconColor = 0xDFFFFFFF;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One listener instance each, so setControlsVisible can swap the click handler on the buttons
	 * area without allocating a new one.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the AudioService bind completes. It reconciles this screen's playlist with the
	 * service's, then refreshes the menu and the blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// If serviceRef.get() yields null, nothing below runs and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService != null) {
				audioBound = true;
				// Syncs before the playlists are reconciled, so the seek bar reflects whatever
				// trackIndex and playlist are set at this moment.
				syncPlaybackUi();
				if (playlist != null) {
					final Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						//   If the service doesn't have a playlist then we'll give ours to it.
						audioService.setPlaylist(playlist);
			            // 2 is the same PLAYER_TYPE value that every intent in this class sends
			            // and that AudioServiceReceiver filters STATE_CHANGED on.
			            audioService.playerType = 2;
					} else {
						//   If the playlist that the audioService has is ours then we'll take it.
						if (playlist.isSameAs(currentPlaylist)) {
							// Adopting the service's instance means later isSameAs and
							// getCurrentIndex checks read the service's live playlist state.
							playlist = currentPlaylist;
						} else {
							//   If the service has a different playlist we'll ignore it...unless the current state is different
							if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
									currentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
									currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
								//   Do nothing
							} else {
								//   Otherwise hand our playlist to the service.
								audioService.setPlaylist(playlist);
			  		            audioService.playerType = 2;
							}
						}
					}
					// audioService is now set, so onPrepareOptionsMenu can compute the visibility
					// of the goto item.
					supportInvalidateOptionsMenu();
					// When the service's current index is the shown track and it is paused on the
					// same item, stopBlink starts the flashing time display.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						final AudioService.PlaybackState state = audioService.playbackState;
						if (state == AudioService.PlaybackState.Paused) {
							final AudioItem audio = playlist.getCurrentItem();
							if (audio != null && audio.isSameAs(audioService.getCurrentItem()))
								stopBlink();
						}
					}
					//   If we have not yet assigned a playlist, see if one exists which might apply...
				} else {
					// With no playlist of its own, this screen adopts the service's playlist only
					// if the player type is 2 and the owner matches, either by full class name or
					// because ownerName is a substring of it.
					final Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							final String activityClass = Podcast25962_Episode.this.getClass().getName();
							if (activityClass.equals(currentPlaylist.ownerClassName) || activityClass.contains(currentPlaylist.ownerName)) {
								playlist = currentPlaylist;
			    				// Loads the service's current index, so a screen reopened during
			    				// playback shows the episode that is playing.
			    				loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears both fields, so every isPlaying* helper returns false until a reconnect.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Gives the URI of the shown item, or "" when there is no playlist or no item at trackIndex.
	 * Cache calls and broadcast matching all key on this string, and isCurrentFile rejects "" so
	 * an empty key never matches.
	 */
	private String getCurrentFile() {
		final AudioItem audio = playlist != null ? playlist.getItem(trackIndex) : null;
		return audio != null ? audio.uri : "";
	}

	/**
	 * Runs when AudioCacheService binds. It loads the saved cache, then shows the cache state and
	 * resume position for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// Set before the null check, so even a null service reference counts as bound and
			// onStop will unbind it.
			cacheBound = true;
			if (cacheService != null) {
				// Load the saved cache file before any state query below, so isDownloaded, getStatus
				// and saved positions reflect what onStop last stored.
				cacheService.loadCache("Podcast25962_cache.dat");
				if (playlist != null) {
					final AudioItem audio = playlist.getItem(trackIndex);
					if (audio != null) {
						refreshCacheState(audio.uri);
						//   Show the saved resume position unless this episode is the one currently playing.
						if (audioService != null) {
							// If the service is already playing this track, syncPlaybackUi shows
							// the live position, so the saved position must not overwrite it.
							final boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
							if (!isPlayingThis) {
								updateSavedProgress(audio.uri);
							}
						} else {
							updateSavedProgress(audio.uri);
						}
					}
					// Cache state is now known, so the download, cancel and delete menu items can
					// be resolved.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		// The buttons below are looked up only if not cached yet. Each gets a click listener and
		// is registered for the context menu, so a long press opens onCreateContextMenu.
		super.onCreate(savedInstanceState);

    	setToolbarTitle(R.string.Podcast25962_activity_title);

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The string is a lookup key passed to ActivityIds, not a class that is loaded.
		if (activityId == -1) activityId = ActivityIds.getId(this, "com.mivorio.dev245803.app668938.Podcast25962");
		int intentId = -1;

		//   If we were saved then restore our track
		if (savedInstanceState != null) {
			// getInt returns 0 if the key is absent. A restored index is displayed by onStart,
			// which calls loadTrack(trackIndex) once it has a playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
		    //   Load the track given by TRACK_INDEX
		    final Intent intent = getIntent();
		    if (intent != null) {
		    	intentId = intent.getIntExtra("TRACK_INDEX", -1);

		    	playlist = Podcast25962_PlaylistManager.getCurrentPlaylist();

				loadTrack(intentId);
		    }
		}

		// Places an ad into the contentAdLayout container.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    	
    	// While this screen is in front, the volume keys adjust the music stream rather than the
    	// ringer.
    	setVolumeControlStream (AudioManager.STREAM_MUSIC);

	    // -1 means no swatch colour yet, so the toolbar theme's text colour is used until
	    // onToolbarSwatchReady supplies one.
	    applyIconColor(-1);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Caches these items so updateDownloadMenuItems and updateGotoItem can toggle them later
		// without a menu reference.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is on, the share item is pinned to the toolbar with the share icon;
		// otherwise it is removed, so the share case below cannot be reached from this menu.
		if (shareEnabled) {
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
			
    	return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Options-menu actions. Each cache action calls the bound service directly, or sends an
		// explicit intent to AudioCacheService when the service is not bound.
		switch (item.getItemId()) {
			case R.id.download: {
				if (cacheService != null) {
					// The third argument matches the AUTOPLAY extra of the intent fallback, false
					// here, so the file is downloaded without starting playback.
					cacheService.download(getCurrentFile(), false, false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					// Cancelling only happens while the cache service is bound; there is no intent
					// fallback.
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			// Jumps the screen to the episode the playlist marks as current, or shows a toast when
			// it has none or no playlist is held.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int current = playlist.getCurrentIndex();
					if (current != -1) {
						loadTrack(current);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.stop: {
				//   If we're playing the current playlist then stop it...
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}
			case R.id.rewind: {
				// Rewinds the service to 0 and clears the saved position of the playlist's current
				// item. The seek bar is reset only if that item is also the shown one.
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem audio = playlist.getCurrentItem();
						if (audio != null) cacheService.setPosition(audio.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.preferences: {
				final Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			// Builds "title (artist, album, date) uri". Missing parts are dropped together
			// with their comma, and a date DateParser cannot read is left out. For example, no
			// artist and an album "Part 1" give "Ep 1 (Part 1, <date>) <uri>". Without a
			// playlist, the activity title is shared instead.
			case R.id.share: {
				String shareText = "";
				final String activityTitle = getTitle().toString();
				if (playlist != null) {
					final AudioItem audio = playlist.getItem(trackIndex);
					if (audio != null) {
						shareText = audio.title;
						
						// Add artist, album and date when available
						final String artist = audio.artist;
						final String album = audio.album;
						final String datePublished = audio.date;
						
						final boolean hasArtist = artist != null && artist.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;
						final boolean hasDatePublished = datePublished != null && datePublished.length() > 0;
						
						// Each of the three branches below starts with the first present part and
						// adds the later parts after a comma, so the text never begins with a
						// separator.
						if (hasArtist || hasAlbum || hasDatePublished) {
							shareText += " (";
							if (hasArtist) {
								shareText += artist;
								if (hasAlbum) {
									shareText += ", " + album;
								}
			
								if (hasDatePublished) {
									final Date date = DateParser.parse(datePublished);
									if (date != null) {
										shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								shareText += album;
								if (hasDatePublished) {
									final Date date = DateParser.parse(datePublished);
									if (date != null) {
										shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDatePublished) {
								final Date date = DateParser.parse(datePublished);
								if (date != null) {
									shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
			
							shareText += ")";
						}
						shareText += " ";
						shareText += audio.uri;
					}
				} else {
					shareText = activityTitle;
				}
				
				// Plain-text ACTION_SEND started directly; the text is wrapped by the listening_to
				// format string.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to,shareText));
				startActivity(intent);
				return true;
			}
		}

		// Ids not handled here, such as home navigation, fall through to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		//   We won't know the playlist until we receive an intent and that comes from onStart
		if (gotoTrackItem != null) {
			// The goto item shows only when the service holds this playlist, the playlist has a
			// current track, and that track is not the one already shown.
			if (playlist != null && audioService != null) {
				final int current = playlist.getCurrentIndex(); 
				gotoTrackItem.setVisible(playlist.isSameAs(audioService.getPlaylist()) && current != -1 && current != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null) {
			final String fileUri = getCurrentFile();
			final AudioItem audio = playlist.getItem(trackIndex);
			// A file counts as downloadable only when it is remote and not yet in the cache.
			final boolean anyDownloadable = audio != null && audio.isRemote() && !cacheService.isDownloaded(fileUri);
			if (downloadItem != null) downloadItem.setVisible(anyDownloadable && canDownload(fileUri));
			// Unlike updateDownloadMenuItems, this also shows cancel while the file is only
			// QUEUED.
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(anyDownloadable && isQueuedOrDownloading(fileUri));
			if (deleteItem != null) deleteItem.setVisible(audio != null && audio.isRemote() && cacheService.isDownloaded(fileUri));
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Builds the long-press menu. If the cache service or the playlist is missing, only the
		// header title is set.
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				final AudioItem audio = playlist.getItem(trackIndex);
				// True for a remote file that is not cached; such files get the download and
				// stream entries, while local or cached files take the else branch.
				final boolean streamingAvailable = audio != null && audio.isRemote() && !cacheService.isDownloaded(getCurrentFile());
				if (streamingAvailable) {
					if (downloadEnabled && canDownload(getCurrentFile())) {
						// Ids 11 to 19 are local ids that onContextItemSelected dispatches on.
						// addMenuItem skips an id that is already present, so each entry appears
						// at most once.
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					final String fileUri = getCurrentFile();
					boolean canStream = false;
					if (cacheService != null) {
						final CacheItem.CacheState state = cacheService.getStatus(fileUri);
						// Stream is offered only when the file is idle in the cache, for example
						// NONE, CANCELLED or ERROR. It is withheld while the file is streaming,
						// downloading, downloaded, playing or paused.
						canStream =
							!(
								state == CacheItem.CacheState.STREAMING ||
								state == CacheItem.CacheState.DOWNLOADING ||
								state == CacheItem.CacheState.DOWNLOADED ||
								state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.PAUSED
							);
					}
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					// isPlayingCurrentTrack is true only with a non-null audioService, so the
					// isPlaying call after && is reached only when it is safe.
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						// For a local or cached file, Play is offered unless this exact track is
						// already playing.
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				// Rewind is offered only when the seek bar sits past zero, whether from live
				// progress or a restored saved position.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered whenever the file is in the cache, whichever branch ran above.
				if (cacheService.isDownloaded(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			    }
					}
			}
			
    /**
     * Adds an entry only if the id is not already in the menu, so repeated calls do not duplicate
     * items.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int titleId) {
    	if (menu.findItem(itemId) == null) {
    		menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    	}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case 11: {
				//   Download and Play
				if (cacheService != null) {
					// Autoplay is true here. When the DOWNLOADED or ALREADY_IN_CACHE broadcast
					// carries AUTOPLAY, AudioCacheServiceReceiver starts playback of the shown
					// track.
					cacheService.download(getCurrentFile(), false, true);
				} else {
					final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			}
			case 12: {
				//   Download
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: {
				//   Cancel Download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case 14: {
				//   Stream
				startPlayback(PlayMode.STREAM);
				return true;
			}
			case 15: {
				//   Play
				startPlayback(playMode);
				return true;
			}
			case 16: {
				//   Pause
				if (isPlayingCurrentTrack()) {
					// pausePlayback checks again that the shown track is the one the service plays
					// before sending PAUSE.
					pausePlayback();
				}
				return true;
			}
			case 17: {
				//   Stop
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: {
				//   Rewind
				if (isPlayingThisPlaylist()) {
					// Same rewind sequence as the options menu: seek the service to 0, clear the
					// saved position of the current item, and reset the bar only for the shown
					// track.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem audio = playlist.getCurrentItem();
						if (audio != null) cacheService.setPosition(audio.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19: {
				//   Delete downloaded file
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist newPlaylist = Podcast25962_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) playlist = newPlaylist;
			final int intentId = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentId != -1) loadTrack(intentId);
		}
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
	protected void onDestroy() {
		// Stops blinkTask before the activity is torn down.
		blinkTask.stop();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

    	//   If we don't have a playlist then see if we can get from PlaylistManager...
    	if (playlist == null) {
    		// The playlist is fetched only when none is held, so the instance adopted from the
    		// service in audioConnection is kept across restarts.
    		playlist = Podcast25962_PlaylistManager.getCurrentPlaylist();
    		playlist = Podcast25962_PlaylistManager.getCurrentPlaylist();
    	}
    	
        //   If we have a playlist and we are loading a track then do that...
		if (playlist != null) {
	    	// An index already known, whether restored from the bundle or loaded earlier, takes
	    	// priority over the intent extra. Loading again on each start refreshes the header and
	    	// cache state.
	    	if (trackIndex != -1) {
	    		loadTrack(trackIndex);
	    	} else {
		        //   If there is a TRACK_INDEX specified then load it
			    final Intent intent = getIntent();
			    if (intent != null) {
			    	final int intentId = intent.getIntExtra("TRACK_INDEX", -1);
				    if (intentId != -1) loadTrack(intentId);
			    }
			}
		}

		// Re-read on every start, so a change made in PodcastPreferences applies when the user
		// returns here.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The service is only bound here, with BIND_AUTO_CREATE, not started; it is started only
		// when playback begins through startAndBindAudio.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and set back to null in onStop, so the next
		// onStart registers a fresh one.
		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		if (downloadReceiver == null) {
			final IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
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
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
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

		//   Get the state of our UI right this second...to ensure our playback UI is in sync.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves under the same file name that cacheConnection loads. When the service is not
		// bound, the SAVE_CACHE intent carries that name in FILENAME.
		super.onStop();
		
		if (cacheService != null) {
			cacheService.saveCache("Podcast25962_cache.dat");
		} else {
			final Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null,
				getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", "Podcast25962_cache.dat");
			startService(intent);
		}
		// Unbinds when either flag is set, which releases a bind that never connected; clearing
		// the service field makes every later callback and runnable see null.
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
		// Clearing these forces fresh view lookups after restart; progressUpdater requires a
		// non-null seekBar, so its rescheduling stops once onStop has run.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saves -1 when no episode was loaded; onCreate restores it and onStart reloads it.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
		// -1 means no swatch colour, so the music controls and header keep their layout
		// backgrounds while the icon colour is still resolved.
		if (color != -1) {
			accentColor = color;
			
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}

			final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(accentColor);
			}
		}

		applyIconColor(titleTextColor);
	}

	/**
	 * -1 selects the toolbar theme's text colour. If the theme attribute resolves to 0, iconColor
	 * keeps its previous value. The colour then tints the play and pause icons and the header and
	 * time texts.
	 */
	private void applyIconColor(final int titleTextColor) {
		if (titleTextColor == -1) {
			//   Fall back to the text color of the toolbar theme
			final int toolbarThemeAttributeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttributeId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttributeId));
			}
		} else {
			iconColor = titleTextColor;
		}
		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(iconColor);

		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setTextColor(iconColor);

		final TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(iconColor);

		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) trackText.setTextColor(iconColor);

		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) dateText.setTextColor(iconColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
    public String[] getParentClassNamesArray() {
    	// Names of the activities this screen can navigate up to, read from a string-array
    	// resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		// Layout used by the base class; all findViewById lookups in this class resolve against
		// it.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Looks the view up lazily and caches it; the cache is cleared in onStop and reassigned in
	 * syncPlaybackUi.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns false while the cache service is unbound. Otherwise it returns true for any state
	 * other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE, CANCELLED, ERROR or PAUSED
	 * allow a new download.
	 */
	private boolean canDownload(final String fileUri) {
	    if (cacheService != null) {
	    	final CacheItem.CacheState state = cacheService.getStatus(fileUri);
	 
	    	return
	    		!(
	    			state == CacheItem.CacheState.QUEUED ||
	    			state == CacheItem.CacheState.DOWNLOADING ||
	    			state == CacheItem.CacheState.DOWNLOADED ||
	    			state == CacheItem.CacheState.PLAYING
	    		);
	    }

	    return false;
	}

	/**
	 * Decides whether to show the cancel entry in onPrepareOptionsMenu and the context menu.
	 */
	private boolean isQueuedOrDownloading(final String fileUri) {
	    if (cacheService != null) {
	    	final CacheItem.CacheState state = cacheService.getStatus(fileUri);
	 
	    	return
	    		state == CacheItem.CacheState.QUEUED ||
	    		state == CacheItem.CacheState.DOWNLOADING;
	    }

	    return false;
	}

	/**
	 * Copies the cache service's state for the file into the status line; it does nothing while
	 * the service is unbound.
	 */
	private void refreshCacheState(final String fileUri) {
		if (cacheService != null) {
			final CacheItem.CacheState state = cacheService.getStatus(fileUri);
			setStatusState(state);
		}
	}

	/**
	 * Changes only items whose visibility differs from the computed value and invalidates the menu
	 * only then, so frequent PROGRESS broadcasts do not rebuild it each time. Cancel is tied here
	 * to DOWNLOADING alone.
	 */
	private void updateDownloadMenuItems() {
		boolean needsRefresh = false;
		if (cacheService != null && playlist != null) {
			final String fileUri = getCurrentFile();
			final AudioItem audio = playlist.getItem(trackIndex);
			final boolean anyDownloadable = audio != null && audio.isRemote() && !cacheService.isDownloaded(fileUri);
			if (downloadItem != null && downloadItem.isVisible() != (anyDownloadable && canDownload(fileUri))) {
				downloadItem.setVisible(anyDownloadable && canDownload(fileUri));
				needsRefresh = true; 
			}
			
			// Compares against DOWNLOADING only, so a queued file hides cancel until its download
			// actually starts.
			final boolean isDownloading = cacheService != null && cacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible() != (anyDownloadable && isDownloading)) {
				cancelDownloadItem.setVisible(anyDownloadable && isDownloading);
				needsRefresh = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible() != (audio != null && audio.isRemote() && cacheService.isDownloaded(fileUri))) {
				deleteItem.setVisible(audio != null && audio.isRemote() && cacheService.isDownloaded(fileUri));
				needsRefresh = true;
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsRefresh = true; 
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsRefresh = true;
			}
		}
		if (needsRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTime(final String totalTime) {
		if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Positions are in milliseconds, matching the seek bar max set from audio.duration * 1000. A
	 * saved position of 0 or less leaves the bar and time text unchanged.
	 */
	private void updateSavedProgress(final String fileUri) {
		if (cacheService != null) {
			final int savedProgress = cacheService.getSavedPosition(fileUri);
			if (savedProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedProgress);
				setCurrentTime(TimeFormatter.formatMillis(savedProgress));
			}
		}
	}

	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Starts the service and then binds it only if it is not already bound.
	 */
	private void startAndBindAudio(final Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			// startService runs first, so the service is started as well as bound, and playback
			// survives the unbind in onStop. Context.BIND_AUTO_CREATE is the same flag onStart
			// binds with.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Already bound, so no connection callback will come; the UI is synced directly
			// instead.
			syncPlaybackUi();
		}
	}

	/**
	 * Used when playback stops or another track takes over, so the shown episode starts from zero
	 * again.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Takes the seek bar either from the live service position, when this exact track is prepared
	 * in the service, or from the saved cache position. For example, a track playing at 65000 ms
	 * of 1800000 gives max 1800000 and progress 65000. The view is looked up again on every call
	 * because onStop clears it.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isPlayingThis = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isPlayingThis) {
				seekBar.setMax(audioService.getDuration());
				final int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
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
		        	// The progress loop is started only while playing; a prepared but paused track
		        	// gets one static update.
		        	seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				final AudioItem audio = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && audio != null) {
					final int savedPosition = cacheService.getSavedPosition(audio.uri);
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormatter.formatMillis(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or item, only the bar is zeroed and the time text
					// keeps its previous value.
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on each sync and reacts only to user drags. It seeks the
			// service only when this track is playing; otherwise the dragged position is saved,
			// and startPlayback later sends it as SEEK_TO.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
    			public void onStopTrackingTouch(final SeekBar seekBar) {
    			}

    			@Override
    			public void onStartTrackingTouch(final SeekBar seekBar) {
    			}

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
						final boolean isPlayingThis = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isPlayingThis) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						
						if (cacheService != null) {
							cacheService.setPosition(getCurrentFile(), progress);
						}
					}
				}
			});
			// The pause button shows only when the service is playing this exact track; in every
			// other case the play button shows.
			setControlsVisible(audioService.isPlaying() && isPlayingThis);
		}
	}

	/**
	 * Fills the header, date, description, artist and time views for one playlist item, then
	 * aligns the menu items, controls and status with the service state. With no playlist or no
	 * item at the index it returns before changing anything, trackIndex included.
	 */
	private void loadTrack(final int index) {
		if (playlist == null) return;
		
		final AudioItem audio = playlist.getItem(index);
		
		if (audio == null) return;
		
		trackIndex = index;

		final String title = audio.title;

		final String description = audio.description;
		
		String datePublished = "";
		if (audio.date != null && audio.date.length() > 0) {
			final Date date = DateParser.parse(audio.date);
			final Date now = new Date();
			if (date != null) {
				// A parseable date becomes a relative span such as "3 days ago" in abbreviated
				// form; an unparseable one is shown as the raw string.
				datePublished = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				datePublished = audio.date;
			}
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown one-based: index 0 in a 12-item playlist reads as the first of 12.
			final String trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}
		
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (datePublished != null && datePublished.length() > 0) {
			if (dateView != null) {
				dateView.setText(datePublished);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		// Only null falls back to no_description; an empty description is set as empty text.
		if (description != null) {
			if (descriptionView != null) {
				descriptionView.setText(description);
			}
		} else {
			if (descriptionView != null) {
				descriptionView.setText(getString(R.string.no_description));
			}
		}

		TextView artistViewHeader = (TextView)findViewById(R.id.artist_heading);
		View artistViewLine = (View)findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);
		final String artist = audio.artist != null ? audio.artist : "";
		
		// The artist heading, divider and text show or hide together, so an empty artist leaves no
		// empty section.
		if (artist.length() > 0)  {
			// Show all artist views
			if (artistViewHeader != null) {
				artistViewHeader.setVisibility(View.VISIBLE);
			}

			if (artistViewLine != null) {
				artistViewLine.setVisibility(View.VISIBLE);
			}

			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistViewHeader != null) {
				artistViewHeader.setVisibility(View.GONE);
			}

			if (artistViewLine != null) {
				artistViewLine.setVisibility(View.GONE);
			}

			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}
		
		refreshCacheState(audio.uri);
		
    	// audio.duration is in seconds while positions are in milliseconds: 1800 s gives a seek
    	// bar max of 1800000. A duration of zero or less keeps the previous max and total text.
    	if (audio.duration > 0) {
        	setTotalTime(TimeFormatter.formatSeconds(audio.duration));
        	if (getSeekBar() != null) seekBar.setMax(audio.duration * 1000);
    	}
		updateSavedProgress(audio.uri);

    	//   Update the visibility of the gotoCurrent menu item:
    	updateGotoItem();

    	//   Update the visibility of the download menu items:
		updateDownloadMenuItems();

		if (audioService != null) {
			final boolean isCurrent = isPlayingCurrentTrack();
			final boolean showPause = isCurrent && audioService.isPlaying();
			setControlsVisible(showPause);
			// The state is read only for the track the service is playing. For any other track it
			// stays null, so none of the branches below run and the screen just shows steady time.
			final AudioService.PlaybackState state = isCurrent ? audioService.getState() : null;
			if (!isCurrent) {
				startBlink();
			}
			if (state == AudioService.PlaybackState.Playing) {
				syncPlaybackUi();
				startBlink();
				// resolveCacheState prefers the cached state, such as DOWNLOADED, and shows
				// PLAYING only when the cache reports NONE.
				setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
		    	setStatusState(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
		    	setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					final AudioItem current = playlist.getItem(trackIndex);
					// "Buffering" is shown only for remote episodes that are not in the cache;
					// local and cached files load without it.
					if (current != null && current.isRemote() && (cacheService == null || !cacheService.isDownloaded(current.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}

    	final String activityName = ActivityIds.getName(this, activityId);
    	
    	final String analyticsName =
    		"Podcast (" +
    		activityName +
    		")";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported to the base class for analytics.
		return "Podcast Episode";
	}

	/**
	 * An empty or null file never matches, even when no episode is loaded and getCurrentFile
	 * returns "".
	 */
	private boolean isCurrentFile(final String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Handles download progress, cancel and error broadcasts; each is acted on only when its
	 * FROM_URI equals the shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(action)) {
				//   Update the status text with the download progress
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0L);
					// With a known total, both byte counts are scaled by toProgressValue for the
					// progress bar; an unknown total of 0 shows only the downloaded size.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						final int progressKB = TimeFormatter.toProgressValue(progressBytes);
						final int totalKB = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							// The bar hides once the scaled progress reaches the scaled total, for
							// example when both come out equal on the last chunk.
							downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
				//   Update the status text
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
			    	setStatusState(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
				//   Update the status text
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
				    	setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
				    	setStatusState(CacheItem.CacheState.ERROR);
				    }
					if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache events for the shown file: load completion, download start and finish,
	 * deletion, cancel, error and state changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				//   Refresh the download menu items once our cache file is loaded
				final String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				// Only the load of this screen's cache file, the one loaded in cacheConnection,
				// triggers a menu refresh.
				if (cacheFile != null && cacheFile.equals("Podcast25962_cache.dat")) {
					updateDownloadMenuItems();	
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			} else if (
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				//   Update the status text and start playback if requested
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
					updateDownloadMenuItems();	
					// With AUTOPLAY set, the file is marked PLAYING in the cache, together with
					// the service position when it is playing or paused on this track. PLAY is
					// then sent for this track. Otherwise the position is -1 and only the state
					// is stored.
					if (intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false)) {
						final Intent serviceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						setStatusState(CacheItem.CacheState.PLAYING);
						if (cacheService != null && playlist != null) {
							// isPlayingCurrentTrack guarantees audioService is non-null before
							// isPrepared and getPosition are called.
							final int currentPosition = isPlayingCurrentTrack() && audioService.isPrepared() ? audioService.getPosition() : -1;
							if (currentPosition != -1) {
								cacheService.setPositionAndState(fromUri, currentPosition, CacheItem.CacheState.PLAYING);
							} else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
						}
			            serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
			            serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			            // Starts and, if needed, binds the service so the connection callback will
			            // sync the UI once playback begins.
			            startAndBindAudio(serviceIntent);
					} else {
				    	setStatusState(CacheItem.CacheState.DOWNLOADED);
						if (cacheService != null && playlist != null) {
							final int currentPosition = isPlayingCurrentTrack() && audioService.isPrepared() ? audioService.getPosition() : -1;
							if (currentPosition != -1) {
								cacheService.setPositionAndState(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
	    		}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				//   Show notification and update the status text
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// The deleted message stays for 4500 ms, after which the runnable restores the
					// real status and menu state.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Fields are read when the runnable runs, not when it is posted,
								// so a service unbound in the meantime falls through to the cache
								// state or leaves the text unchanged.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheItem.CacheState.PLAYING);
									} else {
										if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else {
											if (cacheService != null) {
												setStatusState(cacheService.getStatus(getCurrentFile()));
											}
										}
									}
								} else {
									if (cacheService != null) {
										setStatusState(cacheService.getStatus(getCurrentFile()));
									}
								}
								updateDownloadMenuItems();	
							}
						}, 4500);
					}
					Toast.makeText(Podcast25962_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
				//   Update the status text
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
			    	setStatusState(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				//   Update the status text
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
				    	setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
				    	setStatusState(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				//   Update the status text
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String status = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the exact name of a CacheState constant; any
						// other name makes valueOf throw IllegalArgumentException.
						final CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						setStatusState(state);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void setStatusState(final CacheItem.CacheState state) {
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			//   Stopped and ready states show no status text.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusView.setText("");
			else 
				statusView.setText(state.getLabel(Podcast25962_Episode.this));
		}
	}

	/**
	 * Used for free-form texts such as progress, errors and buffering, which bypass the state
	 * labels.
	 */
	private void setStatusText(final String text) {
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	private void setCurrentTime(final String currentTime) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * The cache is marked PAUSED before PAUSE is sent, so the saved state is right even before the
	 * service broadcasts its change; other tracks are left alone.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			final boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (isPlayingThis) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Needs a valid index. It hands the playlist to the service, then chooses a route: local files
	 * and assets play at once, and cached remote files play from the cache. An uncached remote
	 * file streams in STREAM mode or otherwise starts a download with autoplay. A live stream
	 * matches no route, and remote files need the cache service bound.
	 */
	private void startPlayback(final PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
	            audioService.playerType = 2;
	            audioService.setActive(true);
			}
			
			final AudioItem audio = playlist.getItem(trackIndex);
			if (audio != null) {
				if (audio.isLocalFile() || audio.isAsset()) {
					final Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
		            intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
		            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
					// The seek bar holds either the live or the saved position, so playback
					// resumes from where the bar shows; the same value is stored as the cache
					// position.
					final int seekTo = getSeekPosition();
		            intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
		            //   Remember the position to resume from
		            if (cacheService != null) {
		            	cacheService.setPosition(audio.uri, seekTo);
		            }

			    	setStatusState(CacheItem.CacheState.PLAYING);
		            startAndBindAudio(intent);
		        } else if (!audio.isLiveStream() && audio.isRemote()) {
		    		if (cacheService != null) {
		    			if (cacheService.isDownloaded(audio.uri)) {
		    				final Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
		    					getApplicationContext(), AudioService.class);
		    	            intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
		    	            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
		    				final int seekTo = getSeekPosition();
		    	            intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
		    	            //   Remember the position to resume from
		    	            cacheService.setPosition(audio.uri, seekTo);

		    	            // The status reads STREAMING when the service is already streaming
		    	            // this file, and PLAYING otherwise.
		    	            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
		    					setStatusState(CacheItem.CacheState.STREAMING);
		    	            } else {
		    					setStatusState(CacheItem.CacheState.PLAYING);
		    	            }
		    	            startAndBindAudio(intent);
			            } else {
		    				if (playMode == PlayMode.STREAM) {
		        				final Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
		            					getApplicationContext(), AudioService.class);
		            			intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
		            			intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
		            			final int seekTo = getSeekPosition();
		            			intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
		            			//   Remember the position to resume from
		            			cacheService.setPosition(audio.uri, seekTo);
	
		            			// The status reads PLAYING when the service is already playing
		            			// this file from local storage, and STREAMING otherwise.
		            			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
								    	setStatusState(CacheItem.CacheState.PLAYING);
		            			} else {
								    	setStatusState(CacheItem.CacheState.STREAMING);
		            			}
		            			startAndBindAudio(intent);
		    				} else {
		    					// In download mode nothing starts while the file is queued,
		    					// downloading, downloaded or playing.
		    					if (canDownload(audio.uri)) {
		    						startCacheDownload(audio.uri);
		    					}
		    				}
			    		}
		    		} else {
		   				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			   		}
			    }
			}
		}
	}

	/**
	 * Returns on an empty URI and requires external storage. It saves the seek position first,
	 * then starts a download with autoplay, so playback resumes there once the file arrives.
	 */
	private void startCacheDownload(final String fileUri) {
		if (fileUri == null || fileUri.length() <= 0) return;
		
		if (CachePreferences.isExternalStorageAvailable()) {
			cacheService.setPosition(fileUri, getSeekPosition());
			if (!cacheService.download(fileUri, false, true)) {
				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * An unbound cache counts as NONE. The fallback is used only for NONE: PLAYING with DOWNLOADED
	 * cached yields DOWNLOADED, and PLAYING with NONE yields PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(final String fileUri, final CacheItem.CacheState havePlaylistState) {
		final CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(fileUri) : CacheItem.CacheState.NONE;
		return state == CacheItem.CacheState.NONE ? havePlaylistState : state;
	}

	/**
	 *   Switch between the play and pause buttons.
	 */
	private void setControlsVisible(final boolean showPause) {
    	// The buttons are looked up lazily because this can run from a broadcast or service
    	// callback before onCreate has cached them.
    	if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    	if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

    	// The surrounding buttons area gets the same action as the visible button, so tapping it
    	// pauses while playing and plays otherwise.
    	if (buttonsView != null) buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);

    	if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    	if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	//   Refreshes the seek bar every second while playing.
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself only while the service is playing; a paused service gets one final
		// update, after which the loop ends. It also ends once onStop has cleared seekBar or
		// audioService.
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					final boolean isPlayingThis = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (isPlayingThis) {
						final int progress = audioService.getPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatMillis(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * The goto item is visible when the service holds this playlist and its current index differs
	 * from the shown track; the menu is invalidated only when that value changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			final boolean current = gotoTrackItem.isVisible();
			final boolean update = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (current != update) {
				gotoTrackItem.setVisible(update);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True only when the service holds this playlist and its current index is the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Receives playback state, position, track change and error broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
				final AudioItem currentAudio = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
				// Acts only for player type 2 when the playlist's current index is the shown track
				// and the broadcast item is that same item. Any other broadcast resets the bar,
				// shows play and keeps the time steady.
				if (playerType == 2 && playlist != null && currentAudio != null && playlist.getCurrentIndex() == trackIndex && currentAudio.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState nextState = AudioService.PlaybackState.valueOf(state);
					setControlsVisible(nextState == AudioService.PlaybackState.Playing);
					if (nextState == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						startBlink();
						setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (nextState == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatusState(CacheItem.CacheState.PAUSED);
			    	} else if (nextState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
				    	setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			    	} else if (nextState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							final AudioItem current = playlist.getItem(trackIndex);
							if (current != null && current.isRemote() && (cacheService == null || !cacheService.isDownloaded(current.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// Only the Playing state refreshes the goto item, since that is when the
					// service's current index may have moved.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					setControlsVisible(false);
					startBlink();
				}
			} else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
				// Only positions for the shown file move the seek bar; each one is also saved, so
				// returning later shows the last known position.
				if (isCurrentFile(file)) {
					final int progress = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					if (cacheService != null) {
						cacheService.setPosition(file, progress);
					}
				}
			} else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//   The now playing text is not shown on this screen.
			} else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
				final int newIndex = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
				// A new index loads that episode here; the same index is ignored so the views are
				// not refilled.
				if (newIndex != trackIndex) {
					loadTrack(newIndex);
				}
			} else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
				// Errors change the status only while bound, so a broadcast arriving during
				// teardown is ignored.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
   	/**
   	 * Stops blinkTask and forces the time visible. It does nothing before setCurrentTime has
   	 * looked up timeCurrentView.
   	 */
   	private void startBlink() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinkTask, so the current time flashes; loadTrack and the Paused branches call it.
	 */
	private void stopBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	//   Toggles the current time text on and off while paused.
	private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
		// Each run shows or hides the time according to blinkOn and then flips it, giving one
		// visible and one hidden phase per two runs.
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			// Uses the preferred play mode read in onStart.
			startPlayback(playMode);
		}
	};

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			// Pauses only when the shown track is the one the service is playing.
			pausePlayback();
		}
	};

}
