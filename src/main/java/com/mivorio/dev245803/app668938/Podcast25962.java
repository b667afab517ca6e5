/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and sound-setting
 * for it through two bound services and a playlist manager service. onStart binds AudioService and
 * AudioCacheService and registers four broadcast receivers; onStop saves the playlist, unbinds the
 * services and unregisters the receivers, so every path that uses audioService or cacheService
 * first checks it for null. The playlist is either built straight from resource arrays or loaded
 * or expanded by Podcast25962_PlaylistManager. The manager hands it back through its static
 * setCurrentPlaylist/getCurrentPlaylist pair plus a broadcast handled by PlaylistManagerReceiver.
 * Context-menu entries carry the track position as item id and the action as group id, and
 * CacheSyncTask reconciles cache entries with files and player state after each service
 * connection.
 */
package com.mivorio.dev245803.app668938;

import android.Manifest;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of audio tracks that can be played back.
 */
public class Podcast25962
		extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator

{
	/**
	 * Static, so shared by every instance. While false, the context menu never offers "Download"
	 * or "Download and play", whatever the cache state of a track.
	 */
	private static boolean cacheEnabled = false;

	/**
	 * One static checker is shared by all instances; isParentReachable asks it with the fixed key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Main-thread handler used to post dialog work from showTrackInfo and the track-info branches
	 * of onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate reads the default display's rotation; if getDefaultDisplay returns
	 * null it keeps -1.
	 */
	private int displayRotation = -1;
	
	/**
	 * Current list shown by the adapter. It can be replaced by the service's own instance on
	 * connect, or by a loaded or expanded playlist from the manager, so it must not be cached
	 * elsewhere.
	 */
	private Playlist playlist;
	private CacheSource itemSource;
	private PlayMode streamMode = PlayMode.STREAM;

	/**
	 * audioBindRequested is set before bindService so a second onStart or playTrack does not bind
	 * twice before the connection arrives; onStop unbinds when either flag is set and clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Same pair of flags as the audio binding, here for the AudioCacheService connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * At most one reconciliation task is kept; each restart cancels the previous task first, and
	 * onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * The three "allowed" flags gate the set-ringtone, set-notification and set-alarm actions in
	 * onContextItemSelected; while false those groups do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean setAlarmEnabled = false;
	
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * shareEnabled gates the per-track Share context entry and its handler; shareInOptions decides
	 * whether the options-menu Share item is kept or removed.
	 */
	private boolean shareEnabled = false;
	private boolean shareInOptions = false;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Track-info dialog state. These fields are written by showTrackInfo, saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog shows the same text after
	 * rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is saved as a parcelable so a recreated activity knows
	 * a fetch was interrupted, and it is cleared once results arrive or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch (Loader, AssetInfoTask or HttpInfoTask). Cancelling the progress dialog
	 * or destroying the activity cancels it.
	 */
	Cancelable infoTask;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel handler runs. onCreate uses it
	 * to force a fresh playlist load with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared against a live stream's URI in hasChangedHtml; when they are equal, onPrepareDialog
	 * skips the network loader and shows empty stream info. Saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports the resource arrays need expanding. It decides
	 * whether onRestart reloads and whether onStop saves the playlist through the manager.
	 */
	private boolean playlistExpandable;
	private boolean needsRefresh;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
	 */
	private boolean retainedForConfig;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * applies it once the item has been inflated.
	 */
	private boolean refreshProgressPending;
	/**
	 * Keeps the Refresh item in the options menu; when false, onCreateOptionsMenu removes that
	 * item.
	 */
	private boolean refreshNeeded;

	// Widgets
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private boolean timeVisible = false;
	private String statusText;
	private Toast toast = null;

	/**
	 * -1 means not yet set; onCreate fills it from ActivityIds.getIndex, and the share fallback
	 * passes it to ActivityIds.getName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	
	/**
	 * -1 means no pending sound-setting request. The pair holds the context group (1 to 3) and
	 * track index across the write-settings screen and the permission dialog.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	// Constants
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION    = 50;
	/**
	 * These three codes equal CONTEXT_GROUP_SET_TONE, _SET_NOTIFY and _SET_ALARM (1, 2, 3),
	 * because requestStoragePermission passes the group itself as the request code. Changing one
	 * side breaks the match in onRequestPermissionsResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION          = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION      = 2;
	private static final int REQUEST_ALARM_PERMISSION             = 3;

	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism: 3 is the progress
	 * dialog that starts the fetch, 2 is the result dialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO         = 2;

	/**
	 * Actions that act on a single sound (groups 1 to 6) sit on base 0, while cache and playback
	 * actions sit on offset 10. For example, DOWNLOAD_AND_PLAY is 10 + 1 = 11 and DELETE_FILE is
	 * 10 + 9 = 19, so the two ranges never collide.
	 */
	private static final int CONTEXT_GROUP_OFFSET     = 10;
	private static final int CONTEXT_GROUP_BASE       = 0;
	private static final int CONTEXT_GROUP_SET_TONE   = CONTEXT_GROUP_BASE + 1;
	private static final int CONTEXT_GROUP_SET_NOTIFY = CONTEXT_GROUP_BASE + 2;
	private static final int CONTEXT_GROUP_SET_ALARM  = CONTEXT_GROUP_BASE + 3;
	private static final int CONTEXT_GROUP_SHARE      = CONTEXT_GROUP_BASE + 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = CONTEXT_GROUP_BASE + 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = CONTEXT_GROUP_OFFSET + 1;
	private static final int CONTEXT_GROUP_DOWNLOAD          = CONTEXT_GROUP_OFFSET + 2;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD   = CONTEXT_GROUP_OFFSET + 3;
	private static final int CONTEXT_GROUP_STREAM            = CONTEXT_GROUP_OFFSET + 4;
	private static final int CONTEXT_GROUP_PLAY                    = CONTEXT_GROUP_OFFSET + 5;
	private static final int CONTEXT_GROUP_PAUSE                    = CONTEXT_GROUP_OFFSET + 6;
	private static final int CONTEXT_GROUP_STOP              = CONTEXT_GROUP_OFFSET + 7;
	private static final int CONTEXT_GROUP_REWIND                     = CONTEXT_GROUP_OFFSET + 8;
	private static final int CONTEXT_GROUP_DELETE_FILE = CONTEXT_GROUP_OFFSET + 9;

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	// Blinks the current time view by toggling its visibility
	private PeriodicTask timeBlinker = new PeriodicTask(new Runnable() {

		@Override
		public void run() {
			// Each run applies the current timeVisible value and then flips it, so successive runs
			// alternate the time view between visible and invisible; nothing happens until the
			// view has been looked up.
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}

	});

	// Handler for regular changes to current time while playing
	private Runnable timeUpdater = new Runnable() {

		@Override
		public void run() {
			// getPosition returns -1 when there is no position. The bar is then set to -1 and the
			// label reads "0:00"; otherwise both show the position in milliseconds, formatted by
			// TimeFormatter.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String timeText = TimeFormatter.formatMillis(seekPos);
							timeCurrentView.setText(timeText);
						}
					} else {
						seekBar.setProgress(seekPos);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}
					// Reschedules itself every 1000 ms only while playing. Once playback stops, or
					// seekBar was cleared in onStop, the loop ends until something posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(timeUpdater, 1000);
					}
				}
			}
		}

	};

	// onClick handler for Playlist items
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored. The playlist is published through the manager's static
		// setter before launch, the same handoff used by the go-to-current-track option.
		if (position >= 0) {
			Intent detailIntent = new Intent(
					this,
					Podcast25962_Episode.class
			);
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.putExtra("TRACK_INDEX", position);
			Podcast25962_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.launch(
					this,
					new AdLauncher(this, detailIntent)
			);
		}
	}

	// Handler for context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The menu has two branches. A remote, non-live track not yet downloaded gets cache
		// actions (download, cancel, stream). Any other track gets player actions (play, pause,
		// stop) plus Delete when it is cached. Everything except Share requires a bound cache
		// service.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			boolean remoteFile = (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream());
			if (cacheService != null) {
				if (remoteFile && !cacheService.isDownloaded(audioItem.uri)) {
					// Allow "Download" only if not in cache already
					if (cacheEnabled) {
						CacheItem.CacheState downloadState = cacheService.getStatus(audioItem.uri);
						// Example: a track in the STREAMING state passes this test, so "Download"
						// is added, but the next check hides "Download and play", and canStream
						// below hides "Stream".
						boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							// Allow "Download and play" only if we are not streaming the file
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Allow "Cancel download" only while the file is being downloaded
					boolean downloading = cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					// Allow streaming only if file is not streaming, downloading, downloaded or playing
					CacheItem.CacheState streamState = cacheService.getStatus(audioItem.uri);
					boolean canStream = streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					// Allow pause, stop, etc. if this is the current track
					boolean currentPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					boolean currentTrack = currentPlaylist && playlist.isCurrent(position);
					if (currentTrack && audioService.isPlaying()) {
						menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getSavedPosition(audioItem.uri) > 0) {
						menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean currentPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					boolean currentTrack = currentPlaylist && playlist.isCurrent(position);
					// This branch reads the playlist's own playbackState rather than querying the
					// service, so the entries reflect the state last copied into the playlist.
					AudioService.PlaybackState audioState = playlist.playbackState;
					if (!currentTrack || audioState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (currentTrack) {
						if (audioState == AudioService.PlaybackState.Playing || audioState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (audioState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getSavedPosition(audioItem.uri) > 0) {
						menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
						menu.add(CONTEXT_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Continues a sound-setting request after the user returns from the write-settings screen:
	 * with permission, it moves on to the storage permission step; without it, it drops the
	 * pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				// Returning from Settings.  Have permission now?
				if (canWriteSettings()) {
					// Yes, see if we have external storage permission
					if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
						requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
					}
				} else {
					// No, permission denied - can't set ringtone
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	// OnClickListener for player buttons
	@Override
	public void onClick(View button) {
		// The play, pause and stop buttons forward intents to the bound service class. prev and
		// next do so only when the service already plays this playlist; otherwise they only move
		// the local cursor and redraw the rows.
		if (button != null) {
			int buttonId = button.getId();
			if (buttonId == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before the play intent, so the
					// TRACK_INDEX extra (the current index, or 0 without a playlist) refers to
					// this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(pauseIntent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(stopIntent);
				}
			} else if (buttonId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.NavigationMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				String toastMessage;
				// Any order other than SEQUENTIAL turns shuffle off, so the button toggles between
				// just two states.
				if (currentPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
					setPlaybackOrder(newOrder, toastMessage);
				} else {
					Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
					setPlaybackOrder(newOrder, toastMessage);
				}
			} else if (buttonId == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist, OFF is assumed, so
				// the service alone is switched to ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
				}
			}
		}
	}

	/**
	 * The menu item id is the track position and the group id is the action, as set in
	 * onCreateContextMenu. INVALID_POSITION (-1) and unknown groups go to the superclass; every
	 * known group reports the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		final int trackIndex = item.getItemId();
		if (trackIndex != AdapterView.INVALID_POSITION) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Sound-setting runs in two permission stages: write settings first, when
				// canWriteSettings is false, then external storage in requestStoragePermission,
				// which finally calls setAsSound.
				case CONTEXT_GROUP_SET_TONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_GROUP_SET_TONE, trackIndex);
						} else {
							requestWriteSettings(CONTEXT_GROUP_SET_TONE, trackIndex);
						}
					}
					break;
				case CONTEXT_GROUP_SET_NOTIFY:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_GROUP_SET_NOTIFY, trackIndex);
						} else {
							requestWriteSettings(CONTEXT_GROUP_SET_NOTIFY, trackIndex);
						}
					}
					break;
				case CONTEXT_GROUP_SET_ALARM:
					if (setAlarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_GROUP_SET_ALARM, trackIndex);
						} else {
							requestWriteSettings(CONTEXT_GROUP_SET_ALARM, trackIndex);
						}
					}
					break;
				case CONTEXT_GROUP_SHARE:
					if (shareEnabled) {
						Intent sendIntent = null;
						String shareText = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// describeItem wraps its text in the listening_to string; the
								// activity-name fallback below covers an empty result.
								shareText = describeItem(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(
											R.string.listening_to,
											ActivityIds.getName(this, accentColor)
									);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
								).show();
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG
							).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case CONTEXT_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Only records the item and opens the progress dialog; the fetch
							// itself starts in onPrepareDialog when that dialog is prepared.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Calls the bound cache service directly when connected. Otherwise it
							// sends a DOWNLOAD intent with AUTOPLAY true, which starts the cache
							// service; playback later follows from the DOWNLOADED broadcast branch
							// of AudioCacheServiceReceiver.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;
				case CONTEXT_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case CONTEXT_GROUP_CANCEL_DOWNLOAD:
					// Needs the bound service, because cancelling has no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CONTEXT_GROUP_STREAM:
					// Stream and Play share one path: playTrack leaves it to the service to decide
					// whether to stream or use a cached file.
					playTrack(trackIndex);
					break;
				case CONTEXT_GROUP_PLAY:
					playTrack(trackIndex);
					break;
				case CONTEXT_GROUP_PAUSE:
					// Acts only on the service's current track. setActive(true) and playerType 2
					// are set each time so the service treats this screen as its controller before
					// the intent arrives.
					if (audioService != null) {
						boolean currentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean currentTrack = currentPlaylist && playlist.isCurrent(trackIndex);
						if (currentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent pauseIntent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(pauseIntent);
						}
					}
					break;
				case CONTEXT_GROUP_STOP:
					if (audioService != null) {
						boolean currentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean currentTrack = currentPlaylist && playlist.isCurrent(trackIndex);
						if (currentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent stopIntent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(stopIntent);
						}
					}
					break;
				case CONTEXT_GROUP_REWIND:
					// On the current track, seeks to 0 and also clears the cache's saved position,
					// so a later playTrack does not resume mid-track. Other tracks only have the
					// saved position cleared. Rows are redrawn only when a change was made.
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean currentTrack = currentPlaylist && playlist.isCurrent(trackIndex);
						boolean updateList = false;
						if (currentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(trackIndex), 0);
							}
							updateList = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(trackIndex), 0);
							updateList = true;
						}
						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_GROUP_DELETE_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Like the download actions, falls back to a DELETE intent when the
							// cache service is not bound; the DELETED broadcast then triggers the
							// toast in AudioCacheServiceReceiver.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.mivorio.dev245803.app668938.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								deleteIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25962_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keeps a value already set on this instance; only the -1 sentinel triggers a lookup.
		if (accentColor == -1) {
			accentColor = ActivityIds.getIndex(this);
		}

		// A saved pendingItem means a track-info fetch was interrupted by recreation; this flag
		// then forces a fresh playlist load below.
		boolean hadBadTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			hadBadTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Auto-play on refresh is off for a fresh instance.
		needsRefresh = false;
		// While the manager is neither loading nor expanding, the list is either loaded from
		// file (expandable) or built straight from the resource arrays.
		if (!Podcast25962_PlaylistManager.isLoadingOrExpanding(this)) {
			// A max age of 86400000 ms (24 hours) is passed to the manager, or 0 when a track-info
			// dialog was showing or interrupted. The result comes back by broadcast to
			// PlaylistManagerReceiver, so playlist stays null until then.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast25962_track_types,
					R.array.Podcast25962_track_files
			);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAgeMillis = showingTrackInfo || hadBadTrackInfo ? 0L : 86400000L;
				startPlaylistLoad(maxAgeMillis);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays, so
				// the adapter is created right away in refreshList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast25962/podcast_playlist_668938_245803_25962";
				expander = expander.fromResources(
						this,
						R.array.Podcast25962_track_files,
						R.array.Podcast25962_track_titles,
						R.array.Podcast25962_track_descriptions,
						R.array.Podcast25962_track_types
				);

				expander.fillMode = Playlist.FillMode.MANUAL;
				expander.playbackOrder = currentPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25962_Episode";
				playlist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is still busy, the flags come from the saved state when there is
			// one; otherwise they are recomputed. The new playlist itself arrives by broadcast.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Podcast25962_track_types,
						R.array.Podcast25962_track_files
				);
			}
			// The spinner may be requested before the menu exists; showRefreshProgress then
			// records it in refreshProgressPending for onCreateOptionsMenu.
			if (Podcast25962_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Set the default stream type to music and allow the volume buttons to affect this stream type only.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Each dialog is created once by the framework and reused. Content is filled in
	 * onPrepareDialog, which runs on every showDialog call.
	 */
	@Override
	protected Dialog onCreateDialog(int dialog) {
		Dialog returnDialog = null;
		switch (dialog) {
			case DIALOG_TRACK_INFO:
				// Inflate the view for the dialog
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null
				);
				returnDialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so onSaveInstanceState stops
								// persisting an open dialog and onCreate no longer forces a zero
								// max-age load.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				returnDialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling while no task runs leaves the dialog and pendingItem alone. A
						// running task is cancelled, and the dialog is removed so the next
						// showDialog creates a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				returnDialog = super.onCreateDialog(dialog);
		}
		return returnDialog;
	}

	/**
	 * Runs after onCreate. Any spinner requested earlier is attached here through refreshMenuItem,
	 * and that field is nulled whenever the Refresh item is removed, so showRefreshProgress never
	 * touches a stale item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareInOptions) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = super.onCreateOptionsMenu(inflater, menu, true);

		return handled;
	}

	/**
	 * Cancels any info fetch so its result cannot reach a destroyed activity, and drops the
	 * service reference; unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.goto_current_track:
				// Opens the detail screen only when the service plays this same playlist and it
				// has a current index; otherwise it shows a "no current track" toast.
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (samePlaylist && trackIndex != -1) {
						Intent detailIntent = new Intent(
								this,
								Podcast25962_Episode.class
						);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailIntent.putExtra("TRACK_INDEX", trackIndex);
						Podcast25962_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(detailIntent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				// Saves the scroll position first so refreshList can restore it when the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylist();
				break;
			case R.id.share:
				String shareText = "";
				// With an active service, the text is "listening_to(<now-playing text>) <uri>".
				// The now-playing part is dropped when it is empty or equals the no_track string.
				// Without an active service, the current playlist item is described instead.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(
							R.string.listening_to,
							ActivityIds.getName(this, accentColor)
					);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			case R.id.shuffle_mode_on: {
				Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SHUFFLE;
				setPlaybackOrder(newOrder, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				setPlaybackOrder(newOrder, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items fall through to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainedForConfig = false;
	}

	@Override
	protected void onPrepareDialog(int dialog, Dialog dialogObj) {
		super.onPrepareDialog(dialog, dialogObj);
		if (dialog == DIALOG_TRACK_INFO) {
			// Fills the info dialog from the trackInfo* fields. Artist, album, year, stream info
			// and description each hide their heading, divider and text (GONE) when empty, so a
			// section never shows without content.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description text has been
							// laid out; scrolling at once would clamp to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialog == DIALOG_GETTING_TRACK_INFO) {
			// Picks the fetch method. Live streams use the network Loader, unless the URI equals
			// lastBadHtml. Assets use AssetInfoTask on a file descriptor. Everything else uses
			// HttpInfoTask. Each path stores its task in infoTask so it can be cancelled.
			final AudioItem trackInfoItem = pendingItem;
			if (trackInfoItem != null) {
				boolean remoteOnline = trackInfoItem.type.isLiveStream();
				if (remoteOnline) {
					boolean changedHtml = hasChangedHtml(trackInfoItem.uri);
					if (changedHtml) {
						pendingItem = trackInfoItem;
						Loader loader = new Loader(new Podcast25962StreamLoadListener(this, trackInfoItem));
						infoTask = loader;
						loader.execute(trackInfoItem.uri);
					} else {
						showTrackInfo(trackInfoItem, StreamInfo.empty());
					}
				} else {
					pendingItem = trackInfoItem;
					Podcast25962InfoCallback callback = new Podcast25962InfoCallback(this, trackInfoItem);

					boolean local = trackInfoItem.isAsset();
					if (local) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						AssetFileDescriptor fileDescriptor = null;
						try {
							String assetName = trackInfoItem.uri;
							// Assets live under the playlist folder when one is set. Example:
							// folder "Podcast25962" and URI "ep1.mp3" open "Podcast25962/ep1.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetName = audioFolder + "/" + assetName;
							}
							fileDescriptor = getAssets().openFd(assetName);
							assetTask.execute(fileDescriptor);
						} catch (IOException ex) {
							// Not found
							ex.printStackTrace();
							// A missing asset clears the pending state so the dialog is not
							// restarted after rotation, then shows the item's own details.
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Podcast25962InfoRunnable(this, trackInfoItem));
							}
						}
					} else {
						HttpInfoTask httpTask = new HttpInfoTask(callback);
						infoTask = httpTask;
						httpTask.execute(trackInfoItem.uri);
					}
				}
			} else {
				// Reached when the dialog is re-prepared without an item, for example after it was
				// cancelled. The progress dialog is removed and the user told.
				if (handler != null) {
					// Posted rather than run inline because this executes inside the dialog's
					// preparation.
					handler.post(new Podcast25962ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Shows the go-to-current-track item only when the service plays this same playlist and the
	 * playlist has a current index (not -1).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ok = false;
		MenuItem currentTrack = menu.findItem(R.id.goto_current_track);
		if (currentTrack != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				ok = isCurrentPlaylist && currentTrackIndex != -1;
			}
			currentTrack.setVisible(ok);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermission, which uses the context group as the
	 * code. An empty grantResults array, which occurs when the request is interrupted, is treated
	 * as denied.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every result, including codes passed to the superclass, so a stale pending
		// request never carries over.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// See if playlist is available or, if not, see if it needs to be expanded
		if (playlistExpandable) {
			AdManager.resume();
			// Only an EXPANDED or SAVED status triggers work. EXPANDED starts a fresh expansion;
			// SAVED reloads the saved file with a 24-hour (86400000 ms) max age. Any other status
			// leaves the list alone.
			PlaylistStatus playlistStatus = Podcast25962_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;
				startPlaylistLoad(maxAgeMillis);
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

	// Support configuration change
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when a fetch is pending; onCreate reads a missing key as null, which means
		// no interrupted fetch.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on each start so a preference change made in another screen takes effect.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		// The cache service is bound with a START action and BIND_AUTO_CREATE; cacheConnection
		// then loads this screen's cache file and attaches it to the adapter.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent(
					"com.mivorio.dev245803.app668938.AudioCache.action.START",
					null,
					this,
					AudioCacheService.class
			);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so start/stop cycles never register twice.
		if (cacheReceiver == null) {
			// Listen for AudioCacheService broadcasts.
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		
		if (audioReceiver == null) {
			// Listen for AudioService broadcasts.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			// Listen for SetRingtoneService broadcasts.
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// Listen for PlaylistManager broadcasts.
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist to file
		if (playlistExpandable) {
			// Saves through the manager only when it is not already saving or expanding; an
			// expansion already saves because of SAVE_AFTER_EXPANDING.
			if (!Podcast25962_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Stop listening for audio service events
		if (audioBound || audioBindRequested) {
			// Unbinding does not null audioService; later code still checks audioService, so after
			// this a reference can remain until onDestroy clears it.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter stops reading cache state before the cache service is unbound below.
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (recyclerAdapter != null) {
			recyclerAdapter.setCacheSource(null);
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Views are dropped so the lazy findViewById lookups run again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Removes the spinner and clears any pending request, so a restart does not show a stale
		// spinner.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatchId) {
		// -1 means no swatch color was found, so the previous toolbar color is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Inflate our UI from its XML layout description.
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Private methods
	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime write-settings permission, so the result is always
		// true there.
		boolean yesWeCan = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			yesWeCan = Settings.System.canWrite(this);
		}
		return yesWeCan;
	}

	/**
	 * Example: with a playlist set to SHUFFLE, SHUFFLE is returned even if the service reports
	 * otherwise; with neither playlist nor service, SEQUENTIAL is returned.
	 */
	private Playlist.PlaybackOrder currentPlaybackOrder() {
		// The playlist's order is used, then the service's, then SEQUENTIAL
		Playlist.PlaybackOrder order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Example: title "Ep 1", artist "A", album "B" and a date give "Ep 1 (A, B, <abbreviated
	 * date>) <uri>". Without a title only the URI is used, and with neither title nor URI the
	 * details are empty. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String details = "";
		if (item != null) {
			String title = item.title;
			boolean haveTitle = title != null && title.length() > 0;
			if (haveTitle) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasDate = item.date != null && item.date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += item.artist;
						if (hasAlbum) {
							title += ", " + item.album;
						}
						if (hasDate) {
							// The date string goes through DateParser, and its time is formatted
							// as an abbreviated date in the device locale.
							title += ", " + DateUtils.formatDateTime(
									this,
									DateParser.parse(item.date).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += item.album;
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(
									this,
									DateParser.parse(item.date).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasDate) {
							title += DateUtils.formatDateTime(
									this,
									DateParser.parse(item.date).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				details = title;
			} else {
				String audioFile = item.uri;
				haveTitle = audioFile != null && audioFile.length() > 0;
				if (haveTitle) {
					details = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, details);
	}

	/**
	 * Asks the manager service to rebuild the list from the four resource arrays and save it to
	 * "Podcast25962_playlist.json". The finished list arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast25962_PlaylistManager.class
		);

		// A playlist built here without the resource arrays is published first, so the manager's
		// static holder carries this screen's path, order, repeat mode and detail-activity name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast25962/podcast_playlist_668938_245803_25962";
		expander.fillMode = Playlist.FillMode.MANUAL;
		expander.playbackOrder = currentPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25962_Episode";
		Playlist newPlaylist = expander.build();
		Podcast25962_PlaylistManager.setCurrentPlaylist(newPlaylist);

		playlistIntent.putExtra(
				"com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast25962_track_files
		);

		playlistIntent.putExtra(
				"com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast25962_track_titles
		);
		playlistIntent.putExtra(
				"com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast25962_track_descriptions
		);
		playlistIntent.putExtra(
				"com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast25962_track_types
		);

		playlistIntent.putExtra(
				"com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
				"Podcast25962_playlist.json"
		);
		playlistIntent.putExtra(
				"com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);

		startService(playlistIntent);

		// The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status, or until onStop.
		showRefreshProgress();
	}

	/**
	 * Returns false for a null URL and for the URL stored in lastBadHtml; returns true for any
	 * other URL.
	 */
	private boolean hasChangedHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Same-playlist test used to choose between controlling the service and moving only the local
	 * cursor.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSameAs(audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * The first call creates the adapter with the current cache service, possibly null; later
	 * calls swap in the new playlist and re-attach the cache source when bound.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								cacheService,
								R.layout.podcast_list_row_podcast25962
						)
				);
			} else {
				PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.setPlaylist(playlist);
					if (cacheService != null) {
						recyclerAdapter.setCacheSource(cacheService);
					}
				}
			}
			// Restores the scroll position that saveListPosition wrote under "listIndex",
			// defaulting to the top (0).
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// When needsRefresh is set, auto-plays track 0 if the service is stopped, or paused on
			// a different playlist; the flag is then cleared so this happens once.
			if (needsRefresh && playlist != null && audioService != null) {
				boolean foundPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !foundPlaylist)) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Stores the pending request and then either asks for WRITE_EXTERNAL_STORAGE, with the group
	 * as request code, or applies the sound at once if already granted.
	 */
	private void requestStoragePermission(int group, int itemIndex) {
		pendingPermissionGroup = group;
		pendingPermissionItem = itemIndex;
		// Check to see if we have external storage permission
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {
			// No, see if we need to display an explanation for why we need it
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				// Show an explanation as to why we need the permission
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingPermissionGroup rather than the
										// argument, because the dialog callback runs later; the
										// value is the same one assigned above.
										ActivityCompat.requestPermissions(
												Podcast25962.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingPermissionGroup
										);
										break;
									default:
										pendingPermissionGroup = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}
						}
				);
			} else {
				// Request storage permission
				ActivityCompat.requestPermissions(
						this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						group
				);
			}
		} else {
			// Got it - continue
			switch (group) {
				// Groups outside 1 to 3 do nothing here, but the pending fields are still cleared.
				case CONTEXT_GROUP_SET_TONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_GROUP_SET_NOTIFY:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_GROUP_SET_ALARM:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Always shows an explanation first. OK opens the system write-settings page for this package,
	 * and the result arrives in onActivityResult under request code 50. The negative button and
	 * back both drop the pending request.
	 */
	private void requestWriteSettings(int group, int itemIndex) {
		pendingPermissionGroup = group;
		pendingPermissionItem = itemIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev245803.app668938"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				}
		);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible
			// (empty or very short list); 0 is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Publishes the playlist through the manager's static holder and asks the manager to write it
	 * to "Podcast25962_playlist.json"; a PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast25962_PlaylistManager.class
		);

		playlistIntent.putExtra(
				"com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
				"Podcast25962_playlist.json"
		);
		
		Podcast25962_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}

	/**
	 * soundType must be one of the three RingtoneManager types; soundTypeName throws
	 * IllegalArgumentException for any other value.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		// Every failure shows a toast instead of starting the service: no mounted external
		// storage, no playlist, an index with no item, a live stream, or a ringtone on a device
		// with no phone radio.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
								Toast.LENGTH_LONG
						).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// WiFi-only devices have no phone radio
						boolean wifiOnly = telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						// Only ringtones are refused on such devices; notification and alarm
						// sounds still go through.
						if (wifiOnly && soundType == RingtoneManager.TYPE_RINGTONE) {
							// Unable to set ringtone on WiFi-only device
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							).show();
						} else {
							// The playlist folder is sent along with the item, as in the asset
							// lookup in onPrepareDialog.
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM",
									item
							);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder
							);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE",
									soundType
							);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							soundTypeName(soundType)
					),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * The mode goes to three places: the service, the playlist, and the shared preference file
	 * named "com.mivorio.dev245803.app668938.SoundBoardActivity" under REPEAT_MODE as the enum
	 * name. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save to preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev245803.app668938.SoundBoardActivity",
				MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Notify user
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// One Toast is reused, so a rapid second toggle replaces the visible text instead
				// of queueing another toast.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Changes only the playlist object; the toast works as in setRepeatMode.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder order, String toastMessage) {
		// The service has no setter; it shares this playlist object and reads its order.
		if (playlist != null) {
			playlist.playbackOrder = order;
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Binds with BIND_AUTO_CREATE and a START action carrying PLAYER_TYPE 2; audioConnection
	 * completes the setup asynchronously.
	 */
	private void startAudioService() {
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent playIntent = new Intent(
					"com.mivorio.dev245803.app668938.audio.action.START",
					null,
					this,
					AudioService.class
			);
			playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Without a menu item yet (before onCreateOptionsMenu, or when Refresh was removed), only the
	 * pending flag is set.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(
					refreshMenuItem,
					R.layout.actionbar_indeterminate_progress
			);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(
					refreshMenuItem,
					(View) null
			);
		}
		refreshProgressPending = false;
	}

	/**
	 * Both buttons share okListener, whose switch treats anything other than BUTTON_POSITIVE as
	 * refusal. cancelListener covers back or outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the fetch state at once on the calling thread, then posts the dialog switch to the
	 * main handler: the progress dialog is removed and the result dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String sep = System.getProperty("line.separator");
					// Identity comparison: only the shared StreamInfo.empty() object or null
					// counts as no stream info.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: title "Show" and current song "Song" give "Show", a blank line,
						// then "Song", joined with the platform line separator.
						if (info.getCurrentSong().length() > 0) {
							trackInfoTitle = item.title + sep + sep + info.getCurrentSong();
						} else {
							trackInfoTitle = item.title;
						}
						int listeners = info.currentListeners;
						int maxListeners = info.maxListeners;
						int peakListeners = info.peakListeners;

						// Builds five lines: Online or Offline (a nonzero streamStatus means
						// online), then current/unique listeners, peak, max and bitrate.
						trackInfoShoutcast =
								(info.streamStatus != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) + sep +
										getString(R.string.metadata_current_listeners, listeners, info.uniqueListeners) + sep +
										getString(R.string.metadata_peak_listeners, peakListeners) + sep +
										getString(R.string.metadata_max_listeners, maxListeners) + sep +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns the localized name used in toast messages.
	 */
	private String soundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Asks the manager to read "Podcast25962_playlist.json" if it is younger than maxAgeMillis.
	 * The outcome is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast25962_PlaylistManager.class
		);

		playlistIntent.putExtra(
				"com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
				"Podcast25962_playlist.json"
		);
		playlistIntent.putExtra(
				"com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis
		);

		startService(playlistIntent);
	}

	/**
	 * Stores the text so onSaveInstanceState can persist it, and looks up the title view lazily
	 * because onStop drops it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor and hands this playlist to the service before starting it. Without
	 * a bound service nothing plays, although the cursor still moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is read through the adapter at the same index, so the index must be an adapter
		// position.
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (recyclerAdapter != null) {
			item = recyclerAdapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
			// A saved resume position of 0 or more is sent as SEEK_TO; a negative value leaves the
			// extra out.
			if (cacheService != null) {
				int seekPos = cacheService.getSavedPosition(item.uri);
				if (seekPos >= 0) {
					playIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPos);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			// If the connection dropped, the play intent is reused to bind again so
			// audioConnection can restore audioService.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. A service with no playlist just
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureLoaded();
				// If the service holds neither the current playlist nor one the same as the new
				// playlist, it keeps playing its own list untouched.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Try and figure out the item that is selected
					int selIndex = audioPlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches the service's
					// current item. Otherwise the item is searched in the new list by value, then
					// by URI; -1 means not found, and the new list's index is then left unchanged.
					if (selIndex == -1 ||
							!AudioItem.areSame(
									audioPlaylist.getItem(selIndex),
									audioService.getCurrentItem())) {
						// The saved playlist has a different order - figure out the selection
						AudioItem selItem = audioService.getCurrentItem();
						if (selItem != null) {
							selIndex = newPlaylist.indexOf(selItem);
							if (selIndex == -1) {
								selIndex = newPlaylist.indexOfUri(selItem.uri);
							}
						} else {
							selIndex = -1;
						}
					}
					// If we have a selected index, see if it exists in the new list
					if (newPlaylist.isValidIndex(selIndex)) {
						newPlaylist.setCurrentIndex(selIndex);
					}
				}
				// The new list takes the service's playback state, so the rows show the right play
				// or pause state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	// Connect to a service
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Retrieve the AudioService from the ServiceBinder
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Setup continues only with a playlist already present. With an empty service
			// playlist, the service receives ours. When both are the same list, ours is replaced
			// by the service's instance so the two share one object.
			audioBound = true;
			if (playlist != null && audioService != null) {
				// Playlist currently held by the service
				Playlist svcPlaylist = audioService.getPlaylist();

				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// AudioService playlist was not set - set it now
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							PlaylistAdapter recyclerAdapter = (PlaylistAdapter)adapter;
							recyclerAdapter.setPlaylist(svcPlaylist);
						}
					}
				}
				// Any running reconciliation is restarted so it sees the newly connected service.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its value, so later calls still reach
			// the old reference.
			audioBound = false;
		}

	};

	// Connect to a service
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Retrieve the AudioCacheService from the ServiceBinder
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Loads this screen's cache file, "Podcast25962_cache.dat"; the LOADED broadcast that
			// follows is filtered by this same name in AudioCacheServiceReceiver.
			cacheService.loadCache("Podcast25962_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			// The adapter receives the cache source so rows can show download state, and a fresh
			// reconciliation pass starts.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter recyclerAdapter = (PlaylistAdapter)adapter;
				recyclerAdapter.setCacheSource(cacheService);
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter is detached from the lost cache service, but the cacheService field
			// itself is not cleared here.
			cacheBound = false;
			itemSource = null;
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter recyclerAdapter = (PlaylistAdapter)adapter;
				recyclerAdapter.setCacheSource(null);
			}
		}

	};
	// Receivers
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this same playlist, so other
			// screens' playback never moves this seek bar or list.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
					String audioState = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
					// POSITION_CHANGED resets the bar's maximum from the service's duration on
					// each update, then shows the position as in timeUpdater.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(seekPos);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String timeText = TimeFormatter.formatMillis(seekPos);
							timeCurrentView.setText(timeText);
						}

					}
				} else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
					// Only errors with a message replace the status line.
					String messageText = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (messageText != null) {
						setStatusText(messageText);
					}
				}
			}
		}

	}

	/**
	 * Turns cache service broadcasts into UI updates. Status changes redraw rows. Finished
	 * downloads with AUTOPLAY start playback. Deletions of this playlist's files show a toast. A
	 * LOADED broadcast for this screen's cache file restarts reconciliation.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					// URIs not in this playlist (index -1) are ignored, because the cache service
					// is shared with other lists.
					int trackIndex = playlist != null ? playlist.indexOfUri(downloadUri) : -1;
					if (trackIndex != -1) {
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}

							// Uses the fixed PLAY action with AudioService.class, so playback can
							// start even when audioService is not bound. startAudioService then
							// binds if needed.
							Intent playIntent = new Intent(
									"com.mivorio.dev245803.app668938.audio.action.PLAY",
									null,
									Podcast25962.this,
									AudioService.class
							);
							playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
							startService(playIntent);

							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				String deletedFileUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (deletedFileUri != null && deletedFileUri.length() > 0) {
					// Notify user
					if (playlist != null && playlist.indexOfUri(deletedFileUri) != -1) {
						Toast.makeText(
								Podcast25962.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG
						).show();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				// Other screens' cache files broadcast the same action; only this file's name
				// triggers a resync.
				if (cacheFilename != null && cacheFilename.equals("Podcast25962_cache.dat")) {
					// Update list to show files that have been downloaded already
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					// Update list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				// Empty messages are dropped; non-empty ones are shown as long toasts.
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast25962.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * Applies results from the playlist manager: a loaded or expanded list replaces playlist and
	 * is synced into the service, a load failure starts an expansion, and an expansion error hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old playlist, before it is replaced, to decide whether the
				// service should switch to the new one.
				boolean isCurrentPlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist));

				// Settings for the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The current playback order carries over to the new list, while repeat mode is
				// reset to OFF.
				Playlist.PlaybackOrder playbackOrder = currentPlaybackOrder();

				// Link RecyclerView adapter to the new Playlist so that LOADED list is shown
				Playlist newPlaylist = Podcast25962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					// The service sync runs before refreshList so a current index chosen in
					// syncServicePlaylist is already set when the rows redraw.
					syncServicePlaylist(playlist);
					refreshList();
					// A freshly loaded list is written back to file; the expanded branch below
					// skips this because the expand request already set SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load (missing or older than the max age) falls back to rebuilding from
				// resources.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist));

				// Settings for the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = currentPlaybackOrder();

				// Link RecyclerView adapter to the new Playlist so that LOADED list is shown
				Playlist newPlaylist = Podcast25962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshList();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev245803.app668938.Podcast25962.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name that matches
				// no constant. Only ERROR_EXPANDING is acted on.
				String playlistStatus = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	/**
	 * Background pass over the playlist that makes cache entries agree with files and the player:
	 * stale downloaded flags are cleared, queued downloads resumed and playing states corrected.
	 * The rows are redrawn only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

		public CacheSyncTask() {}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Reads the service reference once, so a disconnect during the loop does not switch
			// branches midway.
			final AudioService audioService = Podcast25962.this.audioService;
			if (playlist != null && cacheService != null) {
				// Storage checks come from CachePreferences. With canReadStorage false the file is
				// not checked, fileExists stays false, and a downloaded entry is marked not
				// downloaded.
				boolean deleteMissingFiles = CachePreferences.canReadStorage();
				boolean resumeDownloads = CachePreferences.canWriteStorage();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, every item is compared with
					// AudioItem.empty(), so the current-track cases below stay off.
					AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is tested on each iteration so onStop or a restart can end a
					// long pass early.
					for (int i = 0; !isCancelled() && i < count; ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentAudioItem);
							if (cacheService.contains(filename)) {
								CacheItem cacheItem = cacheService.getItem(filename);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (deleteMissingFiles) {
										if (cacheService != null) {
											if (filename != null && filename.length() > 0) {
												fileExists = (new File(cacheService.getFilePath(filename))).exists();
											}
										}
									}
									if (!fileExists) {
										cacheService.setDownloaded(filename, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote, non-live items are re-requested only when storage
								// can be written; this is the same download call the Download
								// context entry makes.
								if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING left on any track other than the
									// service's current one is reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack) {
										cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's state is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Each of these counts as
							// a change.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded-file check runs; playing states are
					// left as they are.
					int count = playlist.size();
					for (int i = 0; !isCancelled() && i < count; ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							if (cacheService.contains(filename)) {
								CacheItem cacheItem = cacheService.getItem(filename);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (deleteMissingFiles) {
										if (cacheService != null) {
											if (filename != null && filename.length() > 0) {
												fileExists = (new File(cacheService.getFilePath(filename))).exists();
											}
										}
									}
									if (!fileExists) {
										cacheService.setDownloaded(filename, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task never redraws, and a pass with no changes skips the redraw.
			if (!isCancelled() && result) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
