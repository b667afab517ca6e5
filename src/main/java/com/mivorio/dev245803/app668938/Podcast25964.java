/*
 * Lists the episodes of one podcast and drives their playback, downloads, ringtone actions and
 * info dialog from one screen. On creation the playlist is either built at once from the track
 * resource arrays or requested from Podcast25964_PlaylistManager, which answers by broadcast and
 * hands the result over through its static current playlist. onStart binds AudioService and
 * AudioCacheService and registers four receivers; onStop saves the playlist, cancels background
 * work, unbinds and unregisters them, so code run between these calls checks every service
 * reference for null. Clicks, context menu groups and options items become intents or calls to the
 * services, while CacheSyncTask and the receivers keep per-track cache states in line with what
 * the services report.
 */
package com.mivorio.dev245803.app668938;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast25964 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator {

	// Looked up on first use, used to name this activity when sharing
	int accentColor = -1;

	/**
	 * Filename of the saved playlist for this activity's content.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast25964_playlist.json";

	/**
	 * Filename of the audio cache manifest.
	 */
	private static final String CACHE_FILENAME = "Podcast25964_cache.dat";

	/**
	 * Path of the playlist file for this module.
	 */
	private static final String PLAYLIST_MANIFEST_FILE_PATH = "Podcast25964/podcast_playlist_668938_245803_25964";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; changing a key string
	 * means a recreated activity no longer finds the value saved under the old one.
	 */
	private static final String SAVEDSTATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVEDSTATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVEDSTATE_BAD_HTML = "LastBad7Html";
	private static final String SAVEDSTATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVEDSTATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVEDSTATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVEDSTATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVEDSTATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVEDSTATE_TRACK_INFO_DESC = "TrackInfoDescription";
	private static final String SAVEDSTATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String SAVEDSTATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String SAVEDSTATE_REFRESH_NEEDED = "NeedRefreshAction";

	/**
	 * The value stored under this key is playlistExpandable, whatever the key's wording suggests.
	 */
	private static final String SAVEDSTATE_PLAYLIST_PENDING = "PlaylistIsExpandable";

	/**
	 * Replaced on every onStart with the default from PodcastPreferences.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private CacheSource cacheListener;

	/**
	 * Dialog ids for showDialog: GET_TRACK_INFO is the progress dialog shown while metadata is
	 * fetched, and TRACK_INFO replaces it once showTrackInfo has the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Ringtone action and track waiting on a permission answer; -1 in either means nothing is
	 * pending, and onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * When false, the download and download-and-play entries are left out of the track context
	 * menu.
	 */
	private static boolean downloadMenuEnabled = false;
	/**
	 * One Toast reused by setRepeatMode and setPlaybackOrder, so quick repeated taps replace the
	 * shown text instead of queuing several toasts.
	 */
	private Toast toast = null;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int controlColor = -536870913;
	private int controlPressedColor = -536870913;
	private int toolbarColor;

	/**
	 * progressPending records a showProgress call made before the options menu existed, and
	 * onCreateOptionsMenu replays it; refreshNeeded decides whether the refresh item is kept in
	 * the menu at all.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private boolean autoPlayPending;
	private boolean configurationChanging;
	/**
	 * Read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Null whenever the refresh item was removed or the menu is not built yet, in which case
	 * showProgress only records the request.
	 */
	private MenuItem refreshMenuItem;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, held in fields so onSaveInstanceState can carry them
	 * across a recreation and onPrepareDialog can fill a newly created dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; it is saved in the bundle so a recreated activity knows a
	 * fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancelable trackInfoTask;
	/**
	 * A live stream whose URI equals this value gets its info dialog with empty stream metadata
	 * instead of a fetch; volatile so a value written by another thread is seen here without
	 * locking.
	 */
	volatile String lastBadHtml;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Transport and mode buttons. Play, pause and stop act only once the audio service is bound;
	 * prev and next send to the service only while it holds this very playlist, and otherwise just
	 * move the local position and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();

			if(id == R.id.play) {
				if(audioService != null) {
					// The service gets this playlist before the play intent, so TRACK_INDEX
					// indexes into the same list; with no playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;

					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", PLAYMODE_AUDIO_SERVICE_TYPE);
					startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			} else if(id == R.id.prev) {
				// isPlaylistPlaying also proves audioService is non-null, so it can be used in
				// this branch.
				if(isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				} else if(playlist != null) {
					// Move the position so the user can hit Play to start playing the new track
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				} else if(playlist != null) {
					// Advance the position so the user can hit Play to start playing the new track
					playlist.advance(Playlist.NavigationMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles the order: SEQUENTIAL becomes SHUFFLE and any other value becomes
				// SEQUENTIAL, each with its own toast.
				if(getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder newPlaybackOrder = Playlist.PlaybackOrder.SHUFFLE;
					setPlaybackOrder(newPlaybackOrder, getString(R.string.audio_shuffle_is_on));
				} else {
					Playlist.PlaybackOrder newPlaybackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
					setPlaybackOrder(newPlaybackOrder, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from the
				// playlist's mode or OFF when there is none; a playlist in ONE_TRACK moves to
				// ALL_TRACKS. Any other mode falls to default and changes nothing.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : getDefaultRepeatMode();

				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}	// switch
			}	// if
		}	// if
	}	// onClick

	// Connect to the Audio service for this module
	private AudioService audioService;

	/**
	 * audioBindRequested is set as soon as bindService is called and audioBound only in
	 * onServiceConnected; startAudioService binds only when both are clear, and onStop unbinds
	 * when either is set.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service object out of the binder's serviceRef; this cast assumes the
			// binding answered with a ServiceBinder for AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			isControlsEnabled();

			// check if audio service already running and booted, playlist set
			if(playlist != null && audioService != null) {
				// A non-empty service playlist with the same content is adopted in place of ours,
				// so its current index and state follow, and the adapter is pointed at it; a
				// different non-empty playlist is left alone so its playback continues. An empty
				// or missing service playlist is replaced by ours.
				Playlist audioPlaylist = audioService.getPlaylist();
				if(audioPlaylist != null && audioPlaylist.size() != 0) {
					if(playlist.isSameAs(audioPlaylist)) {
						// Copy 'selected item' from audio service playlist to our playlist
						playlist = audioPlaylist;

						audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
						audioService.setActive(isAutoPlayEnabled());
						isAutoPlayEnabled();

						// Highlight the selected item
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}	// if
					}	// if
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
					audioService.setActive(isAutoPlayEnabled());
				}	// if

				isAutoPlayEnabled();
				// Cache states depend on what the service plays, so a sync is started now that the
				// service is known.
				startCacheSync();

				if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}	// if

			// Rebuilds the options menu so onPrepareOptionsMenu recomputes whether
			// goto_current_track is visible.
			supportInvalidateOptionsMenu();
		}	// onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			audioBound = false;
		}

	};	// audioServiceConnection

	// Connect to the AudioCache service used in this module
	private AudioCacheService cacheService;
	/**
	 * Same two-flag binding scheme as the audio service, checked in onStart and onStop.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Load the manifest
			cacheService.loadCache(CACHE_FILENAME);
			isAutoPlayEnabled();

			// The service is marked active only when it already holds a playlist with the same
			// content as ours.
			if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}	// if

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				// The adapter reads per-track cache data from this source until the service
				// disconnects or onStop clears it.
				adapter.setCacheSource(cacheService);
			}	// if

			startCacheSync();
		}	// onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The adapter loses its cache source so it stops reading from a service that has gone
			// away.
			cacheListener = null;
			isAutoPlayEnabled();

			// Clear cache store from the adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheSource(null);
			}	// if
		}	// onServiceDisconnected

	};	// cacheServiceConnection

	/**
	 * Builds the sharing text for one track. A title with any of artist, album or year becomes
	 * title (artist, album, date) with only the present parts, then a space and the URI; title Ep1
	 * with album Talks and no artist or year gives Ep1 (Talks) followed by the URI. With no title
	 * only the URI is used, and with no item or URI the inner text is empty. The result is always
	 * formatted through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying;
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if(haveArtist || haveAlbum || haveYear) {
					String ext = title + " (";

					if(haveArtist) {
						ext += artist;

						if(haveAlbum) {
							ext += ", " + album;
						}	// if
						if(haveYear) {
							// The year string is parsed by DateParser and shown as an abbreviated
							// date, not as a bare year.
							ext += ", " + DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if(haveAlbum) {
						ext += album;

						if(haveYear) {
							ext += ", " + DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if(haveYear) {
						ext += DateUtils.formatDateTime(this,
							DateParser.parse(year).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title = ext + ")";
				}	// if

				nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				} else {
					nowPlaying = "";
				}	// if
			}	// if
		} else {
			nowPlaying = "";
		}	// if

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Runs a ringtone action once external storage write is allowed. The code and track are stored
	 * first because the permission answer arrives later in onRequestPermissionsResult, which reads
	 * pendingItemId. If the permission is already held the action runs at once and the pending
	 * values are cleared; if the system asks for a rationale, a dialog comes first and only OK
	 * goes on to the request.
	 */
	private void checkStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingItemId = trackIndex;

		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel, any other button and dismissing the dialog all drop
									// the pending action.
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast25964.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
							}	// switch
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}	// if
		} else {
			// Request codes map one to one onto RingtoneManager types; an unknown code does
			// nothing but still clears the pending values.
			switch(requestCode) {
				case SET_RINGTONE_REQUEST_CODE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_SOUND_REQUEST_CODE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_SOUND_REQUEST_CODE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}	// switch

			pendingRequestCode = -1;
			pendingItemId = -1;
		}	// if
	}	// checkStoragePermission

	/**
	 * From API level M, changing a ringtone needs the write-settings grant, given in a system
	 * screen rather than a permission dialog. OK opens that screen; its return reaches
	 * onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which resumes the stored
	 * action through checkStoragePermission if the grant is now present.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingItemId = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri.parse("package:com.mivorio.dev245803.app668938"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							break;
						}

						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
					}	// switch
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			});
	}	// requestWriteSettings

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share clickListener, which tells them apart by its which argument;
		// dismissing by back or outside touch goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings() {
		// Below API level M this grant does not exist, so writing is treated as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
	 * save it to PLAYLIST_FILENAME. The expander settings reach the manager through its static
	 * current playlist, so they are set before the intent is sent. The result arrives as
	 * PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING, and both stop the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		// Expand the playlist
		final Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast25964_PlaylistManager.class);

		// Describe the playlist the expander should build
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = PLAYLIST_MANIFEST_FILE_PATH;

		// Fill mode refer to the way the new files are added to existing manual and smart playlists
		builder.fillMode = Playlist.FillMode.MANUAL;

		// Playback order refers to the way the audio files are added to the playlist
		builder.playbackOrder = getPlaybackOrder();

		// Starts with repeat off; the receiver also resets the repeat mode to getDefaultRepeatMode
		// when the result arrives.
		builder.repeatMode = Playlist.RepeatMode.OFF;

		// Activity launched when the user clicks on a track in the playlist
		builder.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25964_Episode";

		Podcast25964_PlaylistManager.setCurrentPlaylist(builder.build());

		// Array resources describing the tracks of the playlist
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25964_track_files);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25964_track_titles);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25964_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25964_track_types);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Request a save of the expanded playlist
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// This will start the action bar progress indicator to show it is running
		showProgress();
	}	// expandPlaylist

	/**
	 * Takes the order from the playlist if there is one, else from the bound service, else
	 * SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder playbackOrder = null;
		if(playbackOrder == null) {
			if(playlist != null) {
				playbackOrder = playlist.playbackOrder;
			} else if(audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			} else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}	// if
		}	// if

		return playbackOrder;
	}	// getPlaybackOrder

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores it in a preferences file
	 * opened by name and commits synchronously. A null or empty msg skips the toast, which is how
	 * the options-menu items call it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the repeat mode in preferences
		SharedPreferences audioSettings = getSharedPreferences("com.mivorio.dev245803.app668938.SoundBoardActivity", MODE_PRIVATE);
		if(audioSettings != null) {
			SharedPreferences.Editor audioEditor = audioSettings.edit();
			if(audioEditor != null) {
				// Stored as the enum constant name, so renaming a RepeatMode constant makes values
				// stored earlier stop matching.
				audioEditor.putString("REPEAT_MODE", repeatMode.name());

				audioEditor.commit();
			}
		}

		// Tell the user what is happening
		if(msg != null && msg.length() > 0) {
			if(msg != null && msg.length() > 0) {
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(msg);
					toast.show();
				}	// if
			}	// if
		}	// if
	}	// setRepeatMode

	private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String msg) {
		// The service has no setter; it shares this playlist object and reads its order.
		if(playlist != null) {
			playlist.playbackOrder = playbackOrder;
		}
		if(msg != null && msg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}	// if
		}	// if
	}	// setPlaybackOrder

	// Constant switches for optional parts of the screen
	private static boolean isControlsEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return false;
	}

	private static boolean isAutoPlayEnabled() {
		return true;
	}

	private static boolean isPlaylistStatusEnabled() {
		return false;
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache gives for that URI.
	 */
	private boolean isCachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null URI returns false, the same as a URI equal to lastBadHtml.
	 */
	private boolean isNotLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * True while the bound service holds a playlist that isSameAs ours, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reacts to audio service broadcasts only while the service uses this screen's playlist, so
	 * playback started from another screen leaves this list untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlaylistPlaying()) {
				// Changes to the audio service state must update the PlaylistAdapter so the list reflects
				// new status of the track identified in the status change
				if("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar is looked up lazily and forgotten in onStop; its maximum is
					// reset from the service's duration on every update, so a new track resizes
					// it.
					if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if(seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);

						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						isControlsEnabled();
					}	// if
				} else if("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingTextEnabled();
				} else if(!"com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						setTrackTitle(errorMessage);
					}	// if
				}	// if
			}	// if
		}	// onReceive

	}	// AudioServiceReceiver

	private AudioServiceReceiver audioReceiver;

	/**
	 * Binds with BIND_AUTO_CREATE, which creates the service when needed; the START action and
	 * player type travel in the bind intent. The flags make repeated calls from onStart and the
	 * cache receiver bind only once until onStop unbinds.
	 */
	private void startAudioService() {
		if(!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			// Connect to the audio service
			Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START",
				null,
				this,
				AudioService.class);

			// Pass the player type required for this activity
			intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", PLAYMODE_AUDIO_SERVICE_TYPE);

			bindService(intent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}	// if
	}

	/**
	 * Starts the track at index through the service. The playlist's current index moves even when
	 * nothing is played because the adapter has no item or no service is bound. The play intent
	 * goes through startService, so playback can outlive this screen's binding, and a saved cache
	 * position of zero or more is sent as SEEK_TO; a saved 90000 is sent as 90000.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());

			// Pass the ID of the clicked track
			intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);

			// Get the saved position from the cache, if available
			if(cacheService != null) {
				int seekTo = cacheService.getSavedPosition(item.uri);
				if(seekTo >= 0) {
					intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
				}	// if
			}	// if

			startService(intent);

			// Title view is looked up again when next needed
			titleView = null;

			// Bind to the service.
			if(!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			}	// if
		}	// if
	}	// playTrack

	private boolean shareEnabled = false;
	private boolean shareAvailable = false;

	/**
	 * These codes serve as permission request codes and as the values kept in pendingRequestCode;
	 * 50 is separate, for the write-settings screen result.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;

	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Hands the track to SetRingtoneService for the given RingtoneManager type after checks that
	 * each end in their own toast: external storage must be mounted, there must be a playlist and
	 * a valid index, the track must not be a live stream, and a plain ringtone needs a phone
	 * radio. Notification and alarm sounds are allowed without one.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Only set a ringtone if the device has a telephone
						boolean haveTelephone = true;
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a device with a phone.
						if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							haveTelephone = false;
						}
						if(!haveTelephone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}	// if
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = ringtoneTypeName(ringtoneType);
			String err = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);

			Toast.makeText(this, err, Toast.LENGTH_LONG).show();
		}	// if
	}	// setAsRingtone

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev245803.app668938.SetRingtoneService.ERROR".equals(action);
			}	// if
		}	// onReceive
	}	// SetRingtoneReceiver

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Localized name of a ringtone type for messages; any value other than the three
	 * RingtoneManager constants throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}	// switch

		return typeName;
	}	// ringtoneTypeName

	// Brings the new playlist in line with the one the audio service is using
	private void syncPlaylistWithAudioService(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist; when the service holds no
		// playlist, the new one is simply handed over below.
		if(audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if(audioPlaylist != null) {
				Playlist.ensureLoaded();

				// When the service's playlist differs from this screen's and also from
				// newPlaylist's content, the service keeps its own list and the method returns
				// without handing anything over.
				if(!audioPlaylist.matches(playlist)) {
					if(!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The track to select is the service's current index if it still points at the
					// item the service plays, else that item is looked up in newPlaylist by
					// identity and then by URI. If the service plays an episode that sits at index
					// 5 in newPlaylist, index 5 becomes current; if none is found the index stays
					// -1 and the current index is left as it was.
					int selectedIndex = audioPlaylist.getCurrentIndex();
					if(selectedIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(selectedIndex),
						audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if(selectedItem != null) {
							selectedIndex = newPlaylist.indexOf(selectedItem);
							if(selectedIndex == -1) {
								// Try for a matching URI
								selectedIndex = newPlaylist.indexOfUri(selectedItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}	// if
				}	// if

				// The new playlist takes the service's playback state, which the context menu
				// later reads for local tracks.
				newPlaylist.playbackState = audioService.getState();
			}	// if

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
		}	// if
	}	// syncPlaylistWithAudioService

	/**
	 * Handles the playlist manager's answers to LOAD, EXPAND and SAVE requests, each identified by
	 * its broadcast action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: false when no service is bound or it holds
				// a playlist other than ours, true when it holds none or one that isSameAs ours.
				boolean wasPlaying = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// A loaded or expanded playlist starts with repeat OFF and keeps the playback
				// order in effect before the swap.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				// Restore playlist from static value in manager
				Playlist currentPlaylist = Podcast25964_PlaylistManager.getCurrentPlaylist();
				if(currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					syncPlaylistWithAudioService(playlist);

					refreshList();

					// Only a loaded playlist is saved here; expandPlaylist already asks the
					// manager to save after expanding.
					savePlaylist();

					// Send updated playlist back to audio service if needed
					if(wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
					}	// if

					isPlaylistStatusEnabled();
					isControlsEnabled();
					isAutoPlayEnabled();
					supportInvalidateOptionsMenu();
				}	// if
			} else if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist found, so do an expand
				expandPlaylist();
			} else if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				// Restore playlist from static value in manager
				Playlist currentPlaylist = Podcast25964_PlaylistManager.getCurrentPlaylist();
				if(currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					syncPlaylistWithAudioService(playlist);

					refreshList();

					// Send updated playlist back to audio service if needed
					if(wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
					}	// if

					isAutoPlayEnabled();
					supportInvalidateOptionsMenu();
				}	// if

				// Stop the refresh progress, if running
				hideProgress();
			} else if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status) {
						case ERROR_EXPANDING:
							// Stop the refresh progress, if running
							hideProgress();
							break;

						default:
							break;
					}	// switch
				}	// if
			}	// if
		}
	}	// PlaylistManagerReceiver

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with maxDifferenceMS as the maximum age; the
	 * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver expands instead.
	 * onCreate and onRestart pass 86400000 ms, which is one day.
	 */
	private void loadPlaylist(long maxDifferenceMS) {
		// Check for a saved playlist
		final Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.action.LOAD",
			null,
			this,
			Podcast25964_PlaylistManager.class);

		// Name of file that contains the playlist state
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);

		// Maximum age of a saved playlist that may be used
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxDifferenceMS);

		startService(intent);
	}

	/**
	 * The manager saves whatever its static current playlist holds, so that is set before the SAVE
	 * intent is sent; the PLAYLIST_SAVED answer needs no action.
	 */
	private void savePlaylist() {
		// Call a service to save the current playlist
		final Intent saveIntent = new Intent("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.action.SAVE",
			null,
			this,
			Podcast25964_PlaylistManager.class);

		// Name of file to save in
		saveIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);

		Podcast25964_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view; with no refresh item yet, the
	 * request is kept in progressPending and replayed by onCreateOptionsMenu.
	 */
	private void showProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Started once the refresh action exists
			progressPending = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops a remembered request, so a later menu build does
	 * not start a spinner for finished work.
	 */
	private void hideProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	private String statusText;

	private void setTrackTitle(String titleText) {
		// Kept so it can be restored with the saved state
		statusText = titleText;

		// Looked up lazily because onStop and playTrack drop the cached reference.
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}	// if

		if(titleView != null) {
			titleView.setText(titleText);
		}	// if
	}	// setTrackTitle

	private TextView titleView;

	/**
	 * These flags gate the ringtone, notification and alarm actions in onContextItemSelected.
	 */
	private boolean alarmSoundEnabled = false;

	private boolean notificationSoundEnabled = false;

	private boolean ringtoneEnabled = false;

	/**
	 * Keeps the list in step with cache service broadcasts: status changes and this screen's
	 * loaded manifest redraw it, a finished or already cached download with AUTOPLAY plays that
	 * track if it is in this playlist, a deleted track of this playlist is reported, and error
	 * messages are toasted. CANCELLED is received and ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
			String action = intent.getAction();

			if("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}	// if
			} else if("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					// The track is found by URI, so the broadcast carries no index; a URI absent
					// from this playlist does nothing.
					int playlistIndex = playlist != null ? playlist.indexOfUri(uri) : -1;
					if(playlistIndex != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false)) {
						if(audioService != null) {
							// Update the audio service with the latest playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
							audioService.setActive(isAutoPlayEnabled());
						}

						Intent playIntent = new Intent(
							"com.mivorio.dev245803.app668938.audio.action.PLAY",
							null,
							Podcast25964.this,
							AudioService.class);

						// Pass the ID of the downloaded track
						playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", PLAYMODE_AUDIO_SERVICE_TYPE);
						// Playback starts through an explicit PLAY intent, then startAudioService
						// binds if this screen is not connected yet.
						startService(playIntent);

						startAudioService();
					}	// if
				}	// if
			} else if("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast25964.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				// Only the manifest this screen loaded starts a resync; broadcasts for other
				// manifest files are ignored.
				if(fileName != null && fileName.equals(CACHE_FILENAME)) {
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}	// if
			} else if(!"com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)
				&& "com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
				if(error != null && error.length() > 0) {
					Toast.makeText(Podcast25964.this, error, Toast.LENGTH_LONG).show();
				}
			}	// if
		}	// onReceive
	}	// AudioCacheServiceReceiver

	/**
	 * Opens the episode screen for the tapped track by handing AdManager an AdLauncher wrapping
	 * the intent. The playlist goes through the manager's static current playlist and only the
	 * index goes in the intent, so the episode screen indexes into this exact object. CLEAR_TOP
	 * reuses an episode screen already on the stack; negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if(trackIndex >= 0) {
			Intent intent = new Intent(this, Podcast25964_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast25964_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.launch(this, new AdLauncher(this, intent));
		}
	}

	/**
	 * Builds per-track actions. Each entry's group id is the action code read in
	 * onContextItemSelected and its item id is the track index. A remote track not yet downloaded
	 * offers download, cancel, stream, pause, stop and rewind as its cache and playback state
	 * allow; other tracks offer play, pause, stop, rewind and delete. Without a bound cache
	 * service only the share entry can appear.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}	// if

			if(cacheService != null) {
				if(item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
					if(downloadMenuEnabled) {
						String trackUri = item.uri;
						CacheItem.CacheState state;
						// Download is offered only when the track is not queued, downloading,
						// downloaded or playing; while it streams, download-and-play is left out
						// but plain download stays.
						boolean canDownload = cacheService != null
							&& (state = cacheService.getStatus(trackUri)) != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
						if(canDownload) {
							if(cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}	// if
					}	// if

					String trackUri = item.uri;
					if(cacheService != null && cacheService.getStatus(trackUri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}	// if

					String streamUri = item.uri;
					CacheItem.CacheState streamState;
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = cacheService != null
						&& (streamState = cacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING;
					if(canStream) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}	// if

					// A track is current only if the service holds this playlist and this index is
					// the playlist's current one.
					boolean currentTrack = audioService != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);

					if(currentTrack && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}	// if
					if(currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}	// if
					} else if(cacheService.getSavedPosition(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}	// if
				} else {
					boolean currentTrack = audioService != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);

					// This branch reads the playback state copied into the playlist, while the
					// remote branch above asks the service directly.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if(!currentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}	// if

					if(currentTrack) {
						if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}	// if

						if(playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}

						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}	// if
					} else if(cacheService.getSavedPosition(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}	// if

					// Delete appears only for a track whose file the cache reports as downloaded.
					if(item != null && cacheService.isDownloaded(item.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}	// if
				}	// if
			}	// if

			if(shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}	// if
		}	// if
	}	// onCreateContextMenu

	/**
	 * Dispatches by group id with the track index taken from the item id. Every listed group
	 * returns true even when its guard lets nothing happen; unknown groups and an item id of -1 go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent shareIntent = null;
		int trackIndex = menuItem.getItemId();
		boolean handled;
		if(trackIndex != -1) {
			switch(menuItem.getGroupId()) {
				case 1:
					if(ringtoneEnabled) {
						// Write-settings access is checked before storage permission; without it
						// the settings screen is requested and the action resumes from
						// onActivityResult.
						if(canWriteSettings()) {
							checkStoragePermission(SET_RINGTONE_REQUEST_CODE, trackIndex);
							break;
						}
						requestWriteSettings(SET_RINGTONE_REQUEST_CODE, trackIndex);
					}
					break;

				case 2:
					if(notificationSoundEnabled) {
						if(canWriteSettings()) {
							checkStoragePermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
							break;
						}
						requestWriteSettings(SET_NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
					}
					break;

				case 3:
					if(alarmSoundEnabled) {
						if(canWriteSettings()) {
							checkStoragePermission(SET_ALARM_SOUND_REQUEST_CODE, trackIndex);
							break;
						}
						requestWriteSettings(SET_ALARM_SOUND_REQUEST_CODE, trackIndex);
					}
					break;

				case 4:
					if(shareEnabled) {
						if(playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if(item != null) {
								// As with the share option, an empty track text falls back to the
								// activity name from ActivityIds.
								String nowPlaying = buildNowPlayingText(item);
								String shareText = nowPlaying.length() == 0
									? getString(R.string.listening_to, ActivityIds.getName(this, accentColor))
									: nowPlaying;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case 6:
					if(playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null) {
							item.type.isLiveStream();
							trackInfoItem = item;
							// onPrepareDialog for this id starts the fetch for trackInfoItem, so
							// the item is set before showDialog.
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				case 11:
					if(playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null && item.isRemote() && !item.type.isLiveStream()) {
							if(cacheService != null) {
								// With the service bound, the download is asked for directly, the
								// last argument being autoplay (true here for download-and-play);
								// otherwise a DOWNLOAD intent starts the service with the same
								// AUTOPLAY choice, which AudioCacheServiceReceiver acts on when
								// the download ends.
								cacheService.download(item.uri, false, true);
								break;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
					break;

				case 12:
					if(playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null && item.isRemote() && !item.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(item.uri, false, false);
								break;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;

				case 13:
					if(playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;

				// Stream and play both go through playTrack.
				case 14:
					playTrack(trackIndex);
					break;

				case 15:
					playTrack(trackIndex);
					break;

				case 16:
					// Pause and stop act only on the service's current track of this playlist,
					// marking the service active before sending the action.
					if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					if(audioService != null && playlist != null) {
						boolean rewound;
						// Rewinding the current track seeks the service to 0 and clears its saved
						// position; for any other track only the saved position is reset, which
						// needs the cache service. The list is redrawn only when something was
						// rewound.
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
							audioService.playerType = PLAYMODE_AUDIO_SERVICE_TYPE;
							audioService.setActive(true);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setPosition(playlist.getUri(trackIndex), 0);
							}
							rewound = true;
						} else if(cacheService != null) {
							cacheService.setPosition(playlist.getUri(trackIndex), 0);
							rewound = true;
						} else {
							rewound = false;
						}
						if(rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if(playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null) {
							if(cacheService != null) {
								// With the service bound the file is deleted directly and the
								// break skips the DELETE intent used otherwise.
								cacheService.deleteCachedFile(item.uri);
								break;
							}
							Intent deleteIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}	// switch
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}	// onContextItemSelected

	/**
	 * Reconciles cache records with the playlist and the audio service off the main thread and
	 * returns whether any record changed, so onPostExecute redraws the list only when needed. Each
	 * loop tests isCancelled, so a cancelled run stops between items.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Copies the service reference once so the whole run works against one service even if
			// the field changes meanwhile.
			final AudioService audioService = Podcast25964.this.audioService;
			boolean touched;

			if(playlist != null && cacheService != null) {
				// When storage cannot be read, every downloaded record is marked not downloaded
				// because its file cannot be confirmed; queued downloads resume only when storage
				// can be written.
				boolean deleteFromResource = CachePreferences.canReadStorage();
				boolean downloadFromResource = CachePreferences.canWriteStorage();

				if(audioService != null) {
					// The states of the track the audio service is playing follow the service
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Both checks below on the current track also require currentPlaylist, so
					// currentItem only matters when the service plays this playlist.
					AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					touched = false;

					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);

							if(cacheService.contains(uri)) {
								CacheItem trackItem = cacheService.getItem(uri);
								if(trackItem.downloaded && !(deleteFromResource && isCachedFileExists(uri))) {
									cacheService.setDownloaded(uri, false);
									touched = true;
								}	// if

								CacheItem.CacheState downloadState = trackItem.state;
								// A queued remote, non-live track is restarted; a record left in
								// PLAYING or STREAMING for a track the service is not on is reset
								// to STOPPED.
								if(downloadFromResource && downloadState == CacheItem.CacheState.QUEUED) {
									if(item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}	// if
								} else if((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING)
									&& (!currentPlaylist || !currentTrack)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									touched = true;
								}	// if
							}	// if

							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; a stopped service leaves the
							// record as it is.
							if(currentPlaylist && currentTrack) {
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										touched = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										touched = true;
									}	// if
								} else if(audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									touched = true;
								}	// if
							}	// if
						}	// if
					}	// for
				} else {
					// Without a service only the downloaded flags are checked, by the same storage
					// rule as above.
					int size = playlist.size();
					touched = false;

					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(cacheService.contains(uri) && cacheService.getItem(uri).downloaded
								&& !(deleteFromResource && isCachedFileExists(uri))) {
								cacheService.setDownloaded(uri, false);
								touched = true;
							}	// if
						}	// if
					}	// for
				}	// if
			} else {
				if(playlist != null) {
					AudioCacheService service = cacheService;
				}
				touched = false;
			}	// if

			return new Boolean(touched);
		}	// doInBackground

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean touched) {
			// Skips the redraw after cancellation, when nothing changed, or when the list view is
			// gone.
			if(!isCancelled() && touched && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}	// if
			}	// if
		}	// onPostExecute
	}	// class

	/**
	 * Cancels any earlier run before starting a fresh one; AsyncTask calls onCancelled instead of
	 * onPostExecute for the cancelled run. Called when either service connects and when this
	 * screen's cache manifest loads.
	 */
	private void startCacheSync() {
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if(cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	private AudioCacheServiceReceiver cacheReceiver;
	private CacheSyncTask cacheSyncTask;

	// Data view
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Replaced whole when the manager answers or when the service's copy is adopted, so any
	 * earlier reference held elsewhere sees an old list.
	 */
	private Playlist playlist;

	/**
	 * Creates the adapter on the first call and later only swaps in the playlist and cache source,
	 * then scrolls to the listIndex stored by saveListPosition. In the autoplay test && binds
	 * tighter than ||, so it plays when the service is stopped, or paused on another playlist.
	 */
	private void refreshList() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast25964));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
					if(cacheService != null) {
						adapter.setCacheSource(cacheService);
					}
				}
			}

			// Scroll back to the saved list position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if(autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}	// refreshList

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index, in this activity's private preferences.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}	// saveListPosition

	private SeekBar seekBar;
	private TextView currentTimeView;

	private void setCurrentTime(String timeText) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Updates the seek bar and time label from the service and reposts itself every 1000 ms while
	 * the service plays; it stops by not reposting once playback ends. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}	// if

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000L);
					}	// if
				} else {
					isControlsEnabled();
				}	// if
			}	// if
		}	// run
	};	// progressTask

	// Button flash state
	private boolean blinkVisible = false;
	/**
	 * Each run flips the time label between visible and invisible; PeriodicTask decides how often
	 * it runs.
	 */
	private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}	// if
		}	// run
	});	// blinkTask

	/**
	 * Created while the activity is constructed on the main thread, so posted work runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	private static final int PLAYMODE_AUDIO_SERVICE_TYPE = 2;

	/**
	 * Clearing trackInfoTask and trackInfoItem marks the fetch finished; the dialog switch is
	 * posted through handler so it runs on the UI thread whichever thread calls this. The progress
	 * dialog is removed rather than dismissed so the next fetch builds a new one, and the scroll
	 * resets to the top for the new text.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}	// showTrackInfo

	/**
	 * Fills the info fields from the item and the optional stream metadata. metadata is compared
	 * with StreamInfo.empty() by reference. With a song title, the title becomes the item
	 * title, a blank line, then the song. Artist, album and year are cleared so values from an
	 * earlier track do not show.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo metadata) {
		if(metadata != null && metadata != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if(metadata.getCurrentSong().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getCurrentSong();
			} else {
				trackInfoTitle = item.title;
			}
			// Stream details become five lines: online or offline from a nonzero streamStatus,
			// then current and unique listeners, peak listeners, maximum listeners and bitrate,
			// each through its own string resource.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.streamStatus != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
				.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}	// setTrackInfo

	/**
	 * Only the write-settings screen result is handled here; its result code is ignored because
	 * the grant itself is rechecked. Granted resumes the pending action through
	 * checkStoragePermission, otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingItemId != -1) {
					checkStoragePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up the list, restores track info and refresh state from a saved bundle, and starts
	 * getting the playlist unless the manager is already loading or expanding, in which case its
	 * broadcast will deliver it. An expandable playlist is loaded from the saved file; a plain one
	 * is built from the four resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25964_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = ActivityIds.getIndex(this);
		}

		boolean trackInfoPending;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVEDSTATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVEDSTATE_BAD_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVEDSTATE_GETTING_TRACK_INFO);
			// An info fetch in progress or a dialog on screen counts as pending, which decides the
			// maximum age passed to loadPlaylist below.
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVEDSTATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVEDSTATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVEDSTATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVEDSTATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVEDSTATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVEDSTATE_TRACK_INFO_DESC);
			trackInfoScrollY = savedInstanceState.getInt(SAVEDSTATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(SAVEDSTATE_PROGRESS_PENDING);
			refreshNeeded = savedInstanceState.getBoolean(SAVEDSTATE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(SAVEDSTATE_PLAYLIST_PENDING);
		} else {
			trackInfoPending = false;
		}

		autoPlayPending = false;

		if(!Podcast25964_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25964_track_types,
				R.array.Podcast25964_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// Always reload the saved playlist while track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = PLAYLIST_MANIFEST_FILE_PATH;
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Podcast25964_track_files,
					R.array.Podcast25964_track_titles,
					R.array.Podcast25964_track_descriptions,
					R.array.Podcast25964_track_types);
				trackBuilder.fillMode = Playlist.FillMode.MANUAL;
				trackBuilder.playbackOrder = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25964_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start during a manager run, no bundle holds the flags, so they are
			// recomputed; a running expansion shows the spinner at once.
			if(savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25964_track_types,
					R.array.Podcast25964_track_files);
			}
			if(Podcast25964_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
	}	// onCreate

	/**
	 * Dialogs are built once per id until removeDialog. The info view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its child views; closing it by OK or
	 * cancel clears showingTrackInfo so a recreated activity does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next request creates it anew; with no task running nothing else happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}	// onCreateDialog

	/**
	 * The share item is shown as an action with its icon when sharing is available and removed
	 * otherwise. The refresh item is kept only when refreshNeeded and remembered so showProgress
	 * can swap in the spinner; a spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(shareAvailable) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}	// onCreateOptionsMenu

	/**
	 * Cancels any running info fetch and drops the service reference set by the connection
	 * callback.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Options actions; unknown items, and repeat items chosen without a playlist, go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			// With an active service the share text is its now playing text, unless empty or equal
			// to the no_track text, followed by the current item's URI. Otherwise the playlist's
			// current track goes through buildNowPlayingText, and an empty result falls back to
			// the activity name.
			case R.id.share: {
				String nowPlaying = "";
				if(audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if(nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						if(nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = nowPlaying.length() == 0
					? getString(R.string.listening_to, ActivityIds.getName(this, accentColor))
					: nowPlaying;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			// The list position is saved first so refreshList can scroll back to it after
			// expanding.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.shuffle_mode_on: {
				Playlist.PlaybackOrder newPlaybackOrder = Playlist.PlaybackOrder.SHUFFLE;
				setPlaybackOrder(newPlaybackOrder, null);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.PlaybackOrder newPlaybackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				setPlaybackOrder(newPlaybackOrder, null);
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			// Opens the episode screen for the current track only while the service holds this
			// playlist; the playlist is passed through the manager as in onItemClick.
			case R.id.goto_current_track:
				if(playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if(samePlaylist && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast25964_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast25964_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}	// onOptionsItemSelected

	/**
	 * Saves the list position on every pause so the next refreshList returns to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		configurationChanging = false;
	}

	/**
	 * Runs each time a dialog is shown. The info dialog is filled from the fields, with every
	 * section hidden whose text is empty. For the progress dialog the fetch for trackInfoItem
	 * starts here, with a stream, asset or HTTP loader whose listener hands the result on.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless showingTrackInfo is set and onCreateDialog inflated the
			// view.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the new description text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if(item != null) {
				// A live stream whose URI matches lastBadHtml skips the fetch and shows its info
				// with empty stream metadata.
				if(item.type.isLiveStream()) {
					if(isNotLastBadHtml(item.uri)) {
						trackInfoItem = item;
						StreamLoadListener listener = new StreamLoadListener(this, item);
						Loader shoutcastTask = new Loader(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener(this, item);
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the file name: folder
							// podcasts with uri ep1.mp3 gives podcasts/ep1.mp3, while a null or
							// empty folder gives ep1.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch(IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						HttpInfoTask urlTask = new HttpInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else if(handler != null) {
				// With no item to fetch, UnableToLoadInfoRunnable is posted instead.
				handler.post(new UnableToLoadInfoRunnable(this));
			}
		}
	}	// onPrepareDialog

	/**
	 * goto_current_track is visible only while the service holds this playlist and it has a
	 * current index, the same test onOptionsItemSelected makes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			if(playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				item.setVisible(samePlaylist && currentIndex != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs the stored action for the track in pendingItemId when the first result is granted;
	 * whatever the outcome, the pending values are cleared afterward, so each request is answered
	 * once.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case SET_RINGTONE_REQUEST_CODE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_SOUND_REQUEST_CODE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_SOUND_REQUEST_CODE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * On return to a stopped screen with an expandable playlist, the manager's stored status picks
	 * the refresh: after an expansion it expands again, after a save it loads the saved file with
	 * a one-day limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Podcast25964_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back. The dialog scroll offset is read from the live view
	 * only while the info dialog shows; otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(trackInfoItem != null) {
			outState.putParcelable(SAVEDSTATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(SAVEDSTATE_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVEDSTATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVEDSTATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVEDSTATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVEDSTATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVEDSTATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVEDSTATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVEDSTATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVEDSTATE_TRACK_INFO_DESC, trackInfoDescription);
		outState.putBoolean(SAVEDSTATE_PROGRESS_PENDING, progressPending);
		outState.putBoolean(SAVEDSTATE_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(SAVEDSTATE_PLAYLIST_PENDING, playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers; each step is guarded by a flag or a
	 * null field, so a repeated onStart binds and registers only once. Each filter lists its
	 * actions explicitly with CATEGORY_DEFAULT.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		if(!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25964.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}	// onStart

	/**
	 * Undoes onStart: saves the playlist unless the manager is saving or expanding, cancels the
	 * cache sync, unbinds the services and unregisters the receivers, nulling them so onStart
	 * registers new ones. The adapter loses its cache source before the cache service is unbound,
	 * and cached views and the spinner are cleared.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable && !Podcast25964_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService throws IllegalArgumentException for a connection that is not bound, so it
		// is called only when a bind was requested.
		if(audioBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheSource(null);
		}

		if(cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}

		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideProgress();
	}	// onStop

	/**
	 * A swatch of -1 is ignored, keeping the previous toolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
