/*
 * Drives a podcast episode list. It builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and turns taps, buttons, menus and context-menu choices into intents for
 * AudioService, AudioCacheService, SetRingtoneService and Podcast25969_PlaylistManager. onStart
 * binds the audio and cache services and registers four broadcast receivers; onStop saves an
 * expandable playlist, cancels CacheSyncTask, unbinds the services and unregisters the receivers.
 * Playlist-manager broadcasts replace the playlist field and resync both the service and the
 * adapter. CacheSyncTask walks the playlist in the background so cache states match what the
 * service plays. Permission requests and the track-info dialogs keep their progress in fields so
 * they can finish after a system screen or a recreation.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast25969 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * Gates the download and download-and-play entries in onCreateContextMenu. Because it is
	 * static, one value is shared by every instance of this activity.
	 */
	private static boolean showDownloadOptions = false;

	/**
	 * Each receiver is created and registered in onStart only when null, then unregistered and set
	 * to null in onStop, so null means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Every start site cancels the previous task before replacing it, and onStop cancels and
	 * clears it. The task's loops check isCancelled between items.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
	 * the description's scroll offset from it.
	 */
	private View trackInfoView;
	
	// Saved state for track info dialog
	boolean showingTrackInfo; // Have to keep this in case orientation changes while open.
	/**
	 * Vertical scroll of the description text. It is saved in onSaveInstanceState and reapplied by
	 * a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched for dialog 3. It is saved as a parcelable, so a recreation
	 * during a fetch restores it, and it is cleared by showTrackInfo or by cancelling the progress
	 * dialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running info loader. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	Cancelable pendingTask;
	/**
	 * Declared volatile so a write from any thread is visible here. When a stream's uri equals it,
	 * dialog 3 skips the stream load and opens with empty stream info.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand. It decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable; 
	private boolean refreshPending;			// When set, the first track is played once the service and playlist are ready.
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false on every onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the refresh item only while needRefreshAction is set. When it is null,
	 * showRefreshProgress records progressPending instead, and onCreateOptionsMenu shows the
	 * deferred progress once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item. It is saved and restored across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Stays null until onCreate builds a list or a playlist-manager broadcast delivers one, which
	 * is why almost every method checks it. Each load replaces the object outright.
	 */
	private Playlist playlist;

	private CacheSource cacheRecord;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	
	/**
	 * The seek bar, time label and title view are looked up lazily. onStop clears seekBar and
	 * trackTitleView so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * A single Toast reused by setRepeatMode and setPlaybackOrder, so successive mode changes
	 * update one toast rather than queueing new ones.
	 */
	private Toast toast = null;
	private int unusedMaskA = -536870913;
	private int unusedMaskB = -536870913;

	/**
	 * Updated from onToolbarSwatchReady whenever the swatch colour is not -1.
	 */
	private int toolbarColor;

	/**
	 * Last status or error message shown in the title view. It is saved across recreation and
	 * reapplied in onCreate.
	 */
	private String statusText;

	/**
	 * Stays -1 until onCreate resolves it through ActivityIds. It names the app in share text when
	 * nothing better is available.
	 */
	int themeIndex = -1;

	/** Whether the audio service is connected. */
	private boolean audioServiceBound = false;
	/**
	 * Set just before bindService so onStart and playTrack don't bind twice. onStop unbinds when
	 * either flag is set, because a requested bind must be undone even if it never connected.
	 */
	private boolean audioBindRequested = false;
	/**
	 * Assigned from the binder when the connection is made, and cleared in onDestroy.
	 */
	private AudioService audioService;
	
	/**
	 * The cache service's bound and requested flags follow the same rules as the audio pair above.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	
	/**
	 * Static, so one checker answers isParentReachable for every instance.
	 */
	private final static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/**
	 * Gate context-menu groups 1 to 4. All four start false in this class.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action or removes it.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Flipped on each blinkTask run. When it is true, the next run makes the time visible.
	 */
	private boolean timeBlinkState = false;

	/**
	 * Created along with the activity on the UI thread, so runnables posted to it run there.
	 * Info-load results and errors reach the dialogs through it.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService audioCacheService;
    /**
     * Screen rotation recorded once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

	/**
	 * When the service connects, the playlist is adopted or pushed, the cache sync restarts, and a
	 * pending play request starts track 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. The binder holds a reference to
			// the service, so it can be used directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			// There are three cases. If the service has no tracks, it receives this playlist. If
			// it holds an equivalent list, this activity adopts the service's object and hands it
			// to the adapter, keeping the service's current track. If it plays an unrelated list,
			// that list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist(); 
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The sync restarts so cache states reflect the newly connected service. The old
				// task is cancelled first so two walks don't overlap for long.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// A pending play request is honoured once here and then cleared, so it fires only
				// one time.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The menu is rebuilt because the visibility of goto_current_track depends on
			// audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};
	
	/**
	 * When the cache service connects, it loads the saved cache index, reactivates the audio
	 * service if that service plays this playlist, lets the adapter show cache states, and
	 * restarts the sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. The binder holds a reference to
			// the service, so it can be used directly.
			audioCacheService = 
					(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The index file name is fixed for this screen. A LOADED broadcast carrying the same
			// name makes AudioCacheServiceReceiver start another sync.
			audioCacheService.loadCache("Podcast25969_cache.dat");
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			} 
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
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
		public void onServiceDisconnected(ComponentName className) {
			// Detaches the adapter from the cache source, so rows stop querying a service that has
			// gone away.
			cacheServiceBound = false;
			cacheRecord = null;
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	// Toggles the visibility of the current time text on each run.
	private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Polls the service position once a second and reschedules itself on the seek bar while
	 * playback continues. It stops rescheduling as soon as the service is not playing, the seek
	 * bar is gone, or the service is null.
	 */
	private Runnable progressUpdater = new Runnable( ) {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// getPosition returns -1 when there is no position. The bar then receives -1
					// unchanged and the label shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); 
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, date)" plus a space and the uri from whichever parts are
	 * non-empty, or just the uri when the title is empty. For example, title T, artist A, no album
	 * and a year give "T (A, <date>) <uri>".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && (artist.length() > 0);
				boolean hasAlbum = album != null && (album.length() > 0);
				boolean hasYear = year != null && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							// The year string is parsed by DateParser and printed as an
							// abbreviated date through DateUtils in the device locale.
							java.util.Date yearDate = DateParser.parse(year);
							nowPlaying += ", " + DateUtils.formatDateTime(
									this, yearDate.getTime(), 
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							java.util.Date yearDate = DateParser.parse(year);
							nowPlaying += ", " + DateUtils.formatDateTime(
									this, yearDate.getTime(), 
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						java.util.Date yearDate = DateParser.parse(year);
						nowPlaying += DateUtils.formatDateTime(
								this, yearDate.getTime(), 
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlaying += ")";
				}
				// A title is always present in this branch, so nowPlaying is non-empty and the uri
				// follows after one space.
				nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}

		}
		// Everything is formatted into listening_to, so the returned text is never empty, even for
		// a null item.
		return getString(R.string.listening_to, nowPlaying);
	}
	/**
	 * Code 1, 2 or 3 (ringtone, notification, alarm) and the playlist index waiting on a
	 * permission. -1 in either means nothing is pending. Every decline, cancel or completion
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestItem = -1;

	/**
	 * Records the request. If storage write access is already held, the sound is set at once.
	 * Otherwise the code shows a rationale dialog whose OK button asks for the permission, or asks
	 * directly. Any result arrives in onRequestPermissionsResult under the same code.
	 */
	private void requestStoragePermission(int code, int itemId) {
		this.pendingRequestCode = code;
		this.pendingRequestItem = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is
                // requested from the dialog's positive button.
            	showConfirmDialog(
            			getString(R.string.file_save_permission_request),
			              new DialogInterface.OnClickListener() {
			                public void onClick(
			                		DialogInterface dialog,
			                		int id) {
			                	// Any button other than OK clears the pending pair, so a later
			                	// result cannot act on a stale item.
			                	switch (id) {
			                	case DialogInterface.BUTTON_POSITIVE:
				                    ActivityCompat.requestPermissions(
				                    		Podcast25969.this,
				                            new String[]
				                            		{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                            pendingRequestCode);
			                		break;
			                	case DialogInterface.BUTTON_NEGATIVE:
			                		// User cancelled the dialog
			                		pendingRequestCode = -1;
			                		pendingRequestItem = -1;
			                		break;
			                	default:
			                		pendingRequestCode = -1;
			                		pendingRequestItem = -1;
			                		break;
			                	}
			                }
			              },
						new DialogInterface.OnCancelListener() {
			                public void onCancel(
			                		DialogInterface dialog) {
		                		pendingRequestCode = -1;
		                		pendingRequestItem = -1;
			                }
			              });
            } else {
		        // Request permission.
                ActivityCompat.requestPermissions(this,
		                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                code);
            }
        } else {
        	// Permission already granted.
        	switch (code) {
        	// Codes map 1 to ringtone, 2 to notification and 3 to alarm, matching
        	// onRequestPermissionsResult. An unknown code sets nothing but still clears the
        	// pending pair.
        	case 1:
        		setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        		setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setAsSound(itemId, RingtoneManager.TYPE_ALARM);
        		break;
        	}
    		pendingRequestCode = -1;
    		pendingRequestItem = -1;
        }
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age in
	 * milliseconds. onCreate passes 86,400,000 (24 hours) or 0, and onRestart passes 24 hours. The
	 * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long millisecs) {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.action.LOAD",
				null, this, Podcast25969_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
				"Podcast25969_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS",
				millisecs);
		startService(intent);
	}

	/**
	 * Clears the pending fetch, then posts the dialog work to the handler, so the dialogs are
	 * touched on the UI thread whichever thread calls this method.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamInfo streamInfo) {
				pendingTask = null;
				pendingItem = null;
				
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							// Removes the managed progress dialog (id 3) before the info dialog
							// (id 2) is shown, so the progress dialog is not restored later.
							removeDialog(3);
							// Stream statistics are added only for real stream info; the shared
							// empty instance is compared by identity. The title becomes the item
							// title, a blank line, then the current song, for example "Show", two
							// separators, then "Song".
							if (streamInfo != null &&
									streamInfo != StreamInfo.empty()) {
								String separator =
								        System.getProperty("line.separator");
								String streamTitle = streamInfo.getCurrentSong();
								if (streamTitle.length() > 0) {
									trackInfoTitle = item.title + separator +
												separator + streamTitle;
								} else {
									trackInfoTitle = item.title;
								}
								String status;
								if (streamInfo.streamStatus != 0) {
									status = getString(R.string.metadata_status_online);
								} else {
									status = getString(R.string.metadata_status_offline);
								}
								trackInfoShoutcast = status + separator +
									getString(R.string.metadata_current_listeners,
											streamInfo.currentListeners, streamInfo.uniqueListeners) +
									separator +
									getString(R.string.metadata_peak_listeners,
											streamInfo.peakListeners) +
									separator +
									getString(R.string.metadata_max_listeners,
											streamInfo.maxListeners) +
									separator +
									getString(R.string.metadata_bitrate,
											streamInfo.bitrate);
							} else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							// Artist, album and year are blanked so onPrepareDialog hides those
							// rows. onPrepareDialog reads all of these fields, so they must be set
							// before showDialog(2).
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isDifferentHtml(item.uri);
						}
					});
				}
			}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 * cancelListener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
        		new AlertDialog.Builder(this);
        builder.setMessage(message).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).create().show();

	}

	/**
	 * True only when html is non-null and differs from lastBadHtml. A null uri therefore counts as
	 * not different.
	 */
	private boolean isDifferentHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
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
	 * The text is stored before the view is touched, so it is still saved and reapplied if the
	 * title view can't be found yet.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView =
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Looks up the time label on first use and ignores the call if the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Explains the need for write-settings access. On OK it opens the system page for this
	 * package's write-settings permission with request code 50, and onActivityResult then resumes
	 * with the stored code and item.
	 */
	private void requestWriteSettingsPermission(int code, int itemId) {
		this.pendingRequestCode = code;
		this.pendingRequestItem = itemId;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog, int id) {
					switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
								"package:com.mivorio.dev245803.app668938"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// User cancelled the dialog
	            		pendingRequestCode = -1;
	            		pendingRequestItem = -1;
						break;
					default:
	            		pendingRequestCode = -1;
	            		pendingRequestItem = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(
						DialogInterface dialog) {
            		pendingRequestCode = -1;
            		pendingRequestItem = -1;
				}
			});
	}

	/**Sets the repeat mode and saves it in shared prefs.
	 *
	 * @param repeatMode	The RepeatMode to set.
	 * @param message		If non-null, this string is
	 * 						displayed briefly.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		// The service receives the mode first, then the local playlist, so either one alone still
		// ends up with the new mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// The mode is stored as its enum name under REPEAT_MODE in the named preferences file.
		// commit writes synchronously before the toast appears.
		SharedPreferences sp =
				getSharedPreferences("com.mivorio.dev245803.app668938.SoundBoardActivity",
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**Sets the playback order. AudioService has no setter for it;
	 * the service shares this playlist object.
	 *
	 * @param order		The PlaybackOrder to set.
	 * @param message		If non-null, this string is
	 * 						displayed briefly.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder order,
			String message) {
		if (playlist != null) {
			playlist.playbackOrder = order;
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**Hands the given playlist to the audio service, keeping the
	 * service's current track if the service is playing an
	 * equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a connected service or a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist =
					audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// If the service holds a list that doesn't match this one, the current track is
				// carried over only when that list is the same as the new one. A service playing
				// an unrelated list returns early without receiving anything.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only if that slot holds the item the
					// service is actually playing.
					int serviceTrackNum =
							servicePlaylist.getCurrentIndex();
					boolean matchingItem =
							(serviceTrackNum != -1 &&
							AudioItem.areSame(
									servicePlaylist.getItem(serviceTrackNum),
									audioService.getCurrentItem()));
					// Otherwise the service's item is located in the new list, first by item and
					// then by uri. For example, if it moved from slot 3 to slot 5 after a reload,
					// index 5 becomes current.
					if (!matchingItem) {
						AudioItem serviceCurrentItem =
								audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							serviceTrackNum = 
									newPlaylist.indexOf(serviceCurrentItem);
							if (serviceTrackNum == -1) {
								serviceTrackNum = 
										newPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						} else {
							serviceTrackNum = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's current index as
					// it was.
					if (newPlaylist.isValidIndex(serviceTrackNum)) {
						newPlaylist.setCurrentIndex(serviceTrackNum);
					}
				}
				// Copies the service's playback state so rows can show whether that track is
				// playing or paused.
				newPlaylist.playbackState =
						audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * True when the service holds a playlist equivalent to this one. It gates the prev and next
	 * buttons and every AudioServiceReceiver update.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Makes position current, hands the playlist to the service and sends a play intent with the
	 * track index. A seek target is added when the cache has a saved position, and the service is
	 * bound with the same intent if not yet bound. Nothing is sent when the adapter has no item at
	 * position or no service is connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
					position);
			if (audioCacheService != null) {
				int seekPosition =
						audioCacheService.getSavedPosition(item.uri);
				// A saved position of 0 is passed on; only negative values mean nothing was saved.
				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO",
							seekPosition);
				}
			}
			startService(intent);
			// Drops the cached title view so the next status text looks it up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioBindRequested = true;
		        bindService(intent, audioConnection,
		        		Context.BIND_AUTO_CREATE);
			}
		}
	}
		
	   /**Fetches the specified item from the current playlist
	    * and asynchronously sets it as the specified type of sound,
	    * (notification, ringtone, or alarm).
	    * <p>Checking for and requesting permission to access media
	    * storage must normally be done before calling this method.
	    * 
	    * @param itemId		The index of the playlist item that's to be set
	    * 					as the sound.
	    * @param soundType	A RingtoneManager constant specifying the sound
	    * 					type.
	    */
	   private void setAsSound(int itemId, int soundType) {
		   String state = Environment.getExternalStorageState();
		    // Requires mounted external storage. Each refusal below ends in a long toast that
		    // states the reason.
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	if (playlist != null) {
		    		AudioItem item = null;
		    		if (playlist.isValidIndex(itemId)) {
		    			item = playlist.getItem(itemId);
		    		}
		    		if (item != null) {
		    			// Live streams are refused for every sound type.
		    			if (item.type.isLiveStream()) {
		    				String msg = getString(R.string.unable_to_set_live_stream,
		    						soundTypeName(soundType));
				    		Toast.makeText(this, msg,
									Toast.LENGTH_LONG).show();
		    			} else {
			    			TelephonyManager tm =
			    					(TelephonyManager) 
			    					getSystemService(Context.TELEPHONY_SERVICE);
			    			// A phone type of NONE marks a device without telephony. On such a
			    			// device only the ringtone type is refused.
			    			boolean wifiConnection = (tm != null &&
		    						tm.getPhoneType() ==
		    						TelephonyManager.PHONE_TYPE_NONE);
		    				if (wifiConnection &&
			    					soundType == RingtoneManager.TYPE_RINGTONE) {
					    		Toast.makeText(this,
												R.string.unable_to_set_ringtone_on_wifi,
												Toast.LENGTH_LONG).show();
		    				} else {
				    			// The item, the playlist folder and the sound type go to
				    			// SetRingtoneService. Its RINGTONE_SET or ERROR broadcast reaches
				    			// SetRingtoneReceiver.
				    			Intent intent = new Intent(this,
				    					SetRingtoneService.class);
				    			intent.putExtra(
				    					"com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM",
				    					item);
				    			intent.putExtra(
				    					"com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER",
				    					playlist.folder);
				    			intent.putExtra(
				    					"com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE",
				    					soundType);
				    			startService(intent);
		    				}
		    			}
		    		} else {
			    		Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
		    		}
		    	} else {
		    		Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
		    	}
		    } else {
		    	String msg = getString(R.string.unable_to_set_no_external_storage,
		    			soundTypeName(soundType));
	    		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		    }
	   }

	   /**
	    * Builds a manual playlist template, publishes it through the manager's static current
	    * playlist, and starts an EXPAND with the four resource arrays, asking for the result to be
	    * saved to the JSON file. The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING
	    * status, or onStop.
	    */
	   private void expandPlaylist() {
		   Intent intent = new Intent(
				   "com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.action.EXPAND",
				   null, getApplicationContext(),
					  Podcast25969_PlaylistManager.class);
		   Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		   expander.path = "Podcast25969/podcast_playlist_668938_245803_25969";
		   expander.fillMode = Playlist.FillMode.MANUAL;
		   expander.playbackOrder = getPlaybackOrder();
		   expander.repeatMode = Playlist.RepeatMode.OFF;
		   expander.detailActivityName =
				   "com.mivorio.dev245803.app668938.Podcast25969_Episode";
		   // The template is published before the intent is sent.
		   Podcast25969_PlaylistManager.setCurrentPlaylist(expander.build());
		   intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID",
				   R.array.Podcast25969_track_files);
		   intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID",
				   R.array.Podcast25969_track_titles);
		   intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				   R.array.Podcast25969_track_descriptions);
		   intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				   R.array.Podcast25969_track_types);
		   intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
				   "Podcast25969_playlist.json");
		   intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		   startService(intent);
		   showRefreshProgress();
	   }

		/**
		 * Creates the adapter on first use; otherwise it swaps in the current playlist and cache
		 * source. It then scrolls to the row stored by savePosition. If a play request is pending,
		 * track 0 starts when the service is stopped, or paused on another playlist.
		 */
		private void refreshAdapter() {
			if (recyclerView != null) {
				if (recyclerView.getAdapter() == null) {
					recyclerView.setAdapter(new PlaylistAdapter(
					        this, this, this,
					        playlist, audioCacheService,
							R.layout.podcast_list_row_podcast25969));
				} else {
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
						// A null cache service is not passed on, so the adapter keeps whatever
						// source it already had.
						if (audioCacheService != null) {
							adapter.setCacheSource(audioCacheService);
						}
					}
				}
				SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
				if (prefs != null) {
					int listIndex =	prefs.getInt("listIndex", 0);
					if (layoutManager != null) {
						layoutManager.
						scrollToPosition(listIndex);
					}
				}
				if (refreshPending && playlist != null && audioService != null) {
					boolean playerPlaylistMatch = 
							playlist.isSameAs(
									audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playerPlaylistMatch)) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}

		/**
		 * Returns the playlist's order, else the service's, else SEQUENTIAL.
		 */
		private Playlist.PlaybackOrder getPlaybackOrder() {
			Playlist.PlaybackOrder playbackOrder = null;
			if (playbackOrder == null) {
				// The playlist's order wins, then the service's order, then SEQUENTIAL.
				if (playlist != null) {
					playbackOrder = playlist.playbackOrder;
				} else if (audioService != null) {
					playbackOrder = audioService.getPlaybackOrder();
				} else {
					playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				}
			}
			return playbackOrder;
		}

		/**
		 * Stores the first fully visible row (0 when none is fully visible) in this activity's
		 * preferences, plus the playlist's playback state name and current index when a playlist
		 * exists. refreshAdapter reads listIndex back.
		 */
		private void savePosition() {
			if (layoutManager != null) {
				int listIndex = layoutManager.
						findFirstCompletelyVisibleItemPosition();
				if (listIndex == -1) {
					listIndex = 0;
				}
				SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null) {
						editor.putInt("listIndex", listIndex);
						if (playlist != null) {
							String playerState =
									playlist.playbackState.name();
							editor.putString("playerState",
									playerState);
							int position = playlist.getCurrentIndex();
							editor.putInt("currentTrack",
									position);
						}
						editor.commit();
					}
				} 
			}
		}

	/** Does nothing on older devices, because ACTION_MANAGE_WRITE_SETTINGS
	 * wasn't added until API level 23.
	 * @return	false if running on API level 23+ and permission hasn't
	 * been granted, otherwise true.
	 */
	private boolean canWriteSettings() {
		// Before API 23 this always returns true, so no write-settings request is made there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}

	/**Displays an indeterminate style progress indicator in the
	 * action bar, or remembers to do so once the refresh item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(
					refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			// Clears the deferred flag once the spinner is actually shown.
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**Removes the progress indicator from the custom action bar.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// The deferred flag is cleared even when there is no refresh item, so onCreateOptionsMenu
		// won't show the spinner later.
		progressPending = false;
	}

	/**
	 * Publishes the playlist through the manager's static slot and asks the manager to save it to
	 * the JSON file. The receiver takes no action on PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.action.SAVE",
				null, this, Podcast25969_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
				"Podcast25969_playlist.json");
		Podcast25969_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**Binds to the audio service unless it's already bound or
	 * a bind is pending.
	 * <p>Typically called in onStart()
	 */
	private void bindAudioService() {
		// A bind that is still pending blocks a second request until onStop resets both flags.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The row index is passed as TRACK_INDEX.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes are ignored. The episode screen reads the playlist from
		// Podcast25969_PlaylistManager, so it is set first. The screen opens through
		// AdManager.launch.
		if (trackIndex >= 0) {
			final Intent intent = new Intent(this, Podcast25969_Episode.class);
			// If an episode screen is already in the task, the activities above it are cleared and
			// that screen receives this intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// One activity handles all tracks, so tell it which track
			// we want to show.
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast25969_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.launch(this, new AdLauncher(this, intent));
		}
	}

	/**
	 * Builds the per-row menu. Group ids act as action codes for onContextItemSelected, and the
	 * item id carries the row index. Remote files not yet downloaded get download, cancel, stream
	 * and transport entries from the cache state; other rows get play, pause, stop, rewind and
	 * delete from the playlist's state. Without a cache service only the header and share appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackNum) {
		boolean playingPlaylist;
		boolean active;
		if (playlist != null && playlist.isValidIndex(trackNum)) {
			AudioItem item = playlist.getItem(trackNum);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isRemote() &&
						!item.isLocalFile() &&
						!audioCacheService.isDownloaded(item.uri)) {
					if (showDownloadOptions) {
						boolean canDownload = false;
						String filename = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheState cacheState =
									audioCacheService.getStatus(
											filename);
							// Download is offered only in states other than queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while
							// streaming.
							canDownload = (cacheState !=
									CacheItem.CacheState.QUEUED &&
									cacheState !=
									CacheItem.CacheState.DOWNLOADING &&
									cacheState !=
									CacheItem.CacheState.DOWNLOADED &&
									cacheState !=
									CacheItem.CacheState.PLAYING);
						}
						if (canDownload) {
							if (audioCacheService.getStatus(
									item.uri) !=
									CacheItem.CacheState.STREAMING) {
								menu.add(11,
										trackNum, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12,
									trackNum, 0,
									R.string.audio_context_menu_download);
						}
					}
					String filename = item.uri;
					// Cancel appears only while the file is actively downloading.
					boolean downloading = (audioCacheService != null ?
							audioCacheService.getStatus(
							filename) ==
							CacheItem.CacheState.DOWNLOADING : false);
					if (downloading) {
						menu.add(13,
								trackNum, 0,
								R.string.audio_context_menu_cancel_download);
					}

					filename = item.uri;
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState cacheState =
								audioCacheService.getStatus(filename);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStream = (cacheState != CacheItem.CacheState.STREAMING &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING);
					}
					if (canStream) {
						menu.add(14,
								trackNum, 0,
								R.string.audio_context_menu_stream);
					}

					playingPlaylist = (audioService != null &&
							playlist.isSameAs(audioService.getPlaylist()));
					// active means this row is the current track of the very playlist the service
					// holds.
					active = (playingPlaylist &&
							playlist.isCurrent(trackNum));

					if (active && audioService.isPlaying()) {
						menu.add(16,
								trackNum, 0,
								R.string.audio_context_menu_pause);
					}
					// Stop appears for a current row that is playing or paused. Rewind needs a
					// position past 0: the live position for the active row, or the cached saved
					// position otherwise.
					if (active && (audioService.isPlaying() ||
							audioService.isPaused())) {
						menu.add(17,
								trackNum, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18,
									trackNum, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(
							item.uri) > 0) {
						menu.add(18,
								trackNum, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					playingPlaylist = (audioService != null &&
							playlist.isSameAs(audioService.getPlaylist()));
					active = (playingPlaylist &&
							playlist.isCurrent(trackNum));
					AudioService.PlaybackState status =
							playlist.playbackState;

					// Play is shown unless this is the current row and the playlist's state is
					// Playing. A paused current row therefore still offers Play.
					if (!active || status != AudioService.PlaybackState.Playing) {
						menu.add(15,
								trackNum, 0,
								R.string.audio_context_menu_play);
					}

					if (active) {
						// Preparing counts as playing for the pause entry, and any state except
						// Stopped offers stop.
						if (status == AudioService.PlaybackState.Playing ||
								status == AudioService.PlaybackState.Preparing) {
							menu.add(16,
									trackNum, 0,
									R.string.audio_context_menu_pause);
						}
						if (status != AudioService.PlaybackState.Stopped) {
							menu.add(17,
									trackNum, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18,
									trackNum, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getSavedPosition(
								item.uri) > 0) {
							menu.add(18,
									trackNum, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only for files the cache reports as downloaded.
					if (item != null &&
							audioCacheService.isDownloaded(
							item.uri)) {
						menu.add(19, trackNum, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareAllowed) {
				menu.add(4, trackNum, 0,
						R.string.audio_context_menu_share);
			}
		}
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used for the write settings screen.
		if (requestCode == 50) {
			// If write-settings access was granted, the stored request continues to the storage
			// permission step; otherwise it is dropped. Both -1 checks guard against a result
			// arriving with nothing pending.
			if (canWriteSettings()) {
					if (pendingRequestCode != -1 &&
		        		pendingRequestItem != -1) {
						// Call back to the method that needed the permission.
	            		requestStoragePermission(pendingRequestCode,
	            				pendingRequestItem);
				}
			} else {
        		pendingRequestCode = -1;
        		pendingRequestItem = -1;
			}
		}
		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// This is called when a button is clicked.
	public void onClick(View v) {
		// Transport buttons become intents to the service. Prev and next move the service when it
		// plays this playlist; otherwise they only move this playlist's current index and redraw
		// the list.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play needs a connected service; without one the tap does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Set the requested track index, starting at the first if there's no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
							2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null)	{
						adapter.notifyDataSetChanged();
					}
				} else {
			    		Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.NavigationMode.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null)	{
						adapter.notifyDataSetChanged();
					}
				} else {
			    		Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes
				// SEQUENTIAL.
				String text;
				Playlist.PlaybackOrder currentOrder = getPlaybackOrder();
				if (currentOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
					text = getString(R.string.audio_shuffle_is_on);
					currentOrder = Playlist.PlaybackOrder.SHUFFLE;
				} else {
					text = getString(R.string.audio_shuffle_is_off);
					currentOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				}

				setPlaybackOrder(currentOrder, text);
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A null playlist or
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				String toastText = null;
				Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
				case OFF:
					repeat = Playlist.RepeatMode.ONE_TRACK;
					toastText = getString(
							R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					toastText = getString(
							R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeat = Playlist.RepeatMode.OFF;
					toastText = getString(
							R.string.repeat_is_off);
					break;
				}

				setRepeatMode(repeat, toastText);

			}
		}
	}

	/**
	 * Handles the entries added in onCreateContextMenu. Groups 1 to 3 set a sound (1
	 * ringtone, 2 notification, 3 alarm), each gated by its allowed flag. Group 4 shares and 6
	 * shows track info. Groups 11 to 19 are the cache and transport actions. Unknown groups and
	 * the -1 item id go to super.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean accepted = false;
		AudioItem audioItem;
		Intent intent = null;
		int itemId = item.getItemId();
		boolean playingPlaylist;
		boolean active;
		if (itemId != -1) {
			switch (item.getGroupId()) {
			// Each sound group first makes sure of write-settings access, then storage access.
			// Once both are granted, every path ends in setAsSound.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1,
								itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2,
								itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3,
								itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						audioItem = playlist.
								getItem(itemId);
						if (audioItem != null) {
							String nowPlaying =
									buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								String appName =
									ActivityIds.getName(this, themeIndex);
								nowPlaying = 
									getString(R.string.listening_to,
										appName);
							}
						    intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT,
						    		nowPlaying);
						} else {
				    		Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					} else {
			    		Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
					    startActivity(intent);
					}
				}
				break;
			// Stores the track and opens the progress dialog. onPrepareDialog for id 3 starts the
			// actual info fetch.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						track.type.isLiveStream();
						pendingItem = track;
						showDialog(3);
					}
				}
				break;
			// With the cache service bound, the download is started directly with true as the last
			// argument. Otherwise a DOWNLOAD intent carries AUTOPLAY true, so the DOWNLOADED
			// broadcast starts playback in AudioCacheServiceReceiver.
			case 11:
				if (playlist != null) {
			    	AudioItem track =
			    			playlist.getItem(itemId);
			    	if (track != null && track.isRemote() && 
			    			!track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri,
									false, true);
						} else {
					      	intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
					      			null, getApplicationContext(),
					    			AudioCacheService.class);
					    	intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
					    			track.uri);
					    	// Tells the receiver to start the audio
					    	// player when it receives the download done
					    	// notification.
					    	intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY",
					    			true);
					    	startService(intent);
						}
					}
				}
				break;
			// Same as download-and-play, but with false in both the direct call and the AUTOPLAY
			// extra.
			case 12:
				if (playlist != null) {
			    	AudioItem track =
			    			playlist.getItem(itemId);
			    	if (track != null && track.isRemote() && 
			    			!track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri,
									false, false);
						} else {
					      	intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
					      			null, getApplicationContext(),
					    			AudioCacheService.class);
					    	intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
					    			track.uri);
					    	// Don't autoplay this time
					    	intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY",
					    			false);
					    	startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
			    	AudioItem track =
			    			playlist.getItem(itemId);
			    	if (track != null) {
				    	audioCacheService.cancelDownload(track.uri);
			    	}
				}
				break;
			// Stream and play take the same path through playTrack.
			case 14:
				playTrack(itemId);
				break;
			case 15:
				playTrack(itemId);
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds. Otherwise nothing is sent, but the choice is still reported as
			// handled.
			case 16:
				if (audioService != null && playlist != null) {
					playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					active = (playingPlaylist &&
							playlist.isCurrent(itemId));
					if (active) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					active = (playingPlaylist &&
							playlist.isCurrent(itemId));
					if (active) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewind seeks the live player to 0 for the active row. Whenever a cache service
			// exists, it also resets the saved position to 0 so the next play starts at the
			// beginning. The list is redrawn only if something changed.
			case 18:
				boolean uiChanged = false;
				if (audioService != null && playlist != null) {
					playingPlaylist = (audioService != null &&
							playlist.isSameAs(
									audioService.getPlaylist()));
					active = (playingPlaylist &&
							playlist.isCurrent(itemId));
					if (active) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(
									playlist.getUri(itemId), 0);
						}
						uiChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(
								playlist.getUri(itemId), 0);
						uiChanged = true;
					}
					if (uiChanged) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)	{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes through the bound cache service, or through a DELETE intent when it is
			// unbound. The DELETED broadcast then triggers a toast.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (audioCacheService == null) {
				    		intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE",
					    			null, getApplicationContext(),
					    			AudioCacheService.class);
					    	intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI",
					    			track.uri);
						    startService(intent);
						} else {
				    		audioCacheService.deleteCachedFile(track.uri);
						}
							
					}
				}
				break;
			// Unknown groups return super's answer directly and skip the accepted flag.
			default:
				return super.onContextItemSelected(item);
			}
			// Every handled group reports true, even when its guard skipped the action.
			accepted = true;
		} else {
			accepted = super.onContextItemSelected(item);

		}
		return accepted;
	}

	/**
	 * Sets up the list, restores dialog, status and menu state from the bundle, then obtains a
	 * playlist. An expandable playlist is loaded by the manager service unless that service is
	 * already busy; a fixed one is built at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25969_activity_title);
		this.recyclerView = (RecyclerView) 
				findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean wasShowingTrackInfo = false;
		if (themeIndex == -1) {
			themeIndex =
				ActivityIds.getIndex(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = 
					savedInstanceState.getBoolean(
							"ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			// These keys must match onSaveInstanceState exactly. A missing key yields null, false
			// or the given default.
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.
					getParcelable("GettingTrackInfo");
			// A saved pending item means an info fetch was running, which counts as showing track
			// info for the load decision below.
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
							"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(
					"StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		refreshPending = false;
		// When the manager is idle, this decides between loading and building. When it is already
		// loading or expanding, the code waits for its broadcast and shows progress only if it is
		// expanding.
		if (!Podcast25969_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast25969_track_types,
					R.array.Podcast25969_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Trigger playlist load.
				boolean checkStreamItems = !showingTrackInfo && !wasShowingTrackInfo;
				// Normally the max age is 24 hours, that is 86,400,000 ms. While a track-info
				// dialog is being restored, 0 is passed instead.
				long maxAge = checkStreamItems ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAge);
			} else {
				// Built from specified string arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast25969/podcast_playlist_668938_245803_25969";
				// fromResources returns the expander to use, so the result is reassigned before
				// the modes are set on it.
				expander = expander.fromResources(this, 
						R.array.Podcast25969_track_files,
						R.array.Podcast25969_track_titles,
						R.array.Podcast25969_track_descriptions,
						R.array.Podcast25969_track_types);
				expander.fillMode = Playlist.FillMode.MANUAL;
				expander.playbackOrder = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityName =
						"com.mivorio.dev245803.app668938.Podcast25969_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start, expandability is recomputed here; after recreation the restored
			// values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast25969_track_types,
						R.array.Podcast25969_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast25969_PlaylistManager.isExpanding(this)) {
				// Playlist manager is busy, so display the refresh progress.
				showRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = 
                (LinearLayout) findViewById(
                		R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while the
	 * info loads. Their content is filled in onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;    	

		switch (id) {
	    case 2: // Track info
			trackInfoView = LayoutInflater.from(this).inflate(
		    		R.layout.audio_track_info, null);
	        AlertDialog.Builder builder =
	        		new AlertDialog.Builder(this);
	        dialog = builder.setView(
				trackInfoView).
	            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dlg,
	    	        		int clickId) {
	    	        	// Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
	    	        	// reopened after recreation.
	    	        	showingTrackInfo = false;
	    	        }
	            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	        public void onCancel(DialogInterface dlg) {
	    	        	showingTrackInfo = false;
	    	        }
	            }).create();
	        break;
	    case 3: // Getting track info
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(
				getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
            		// Cancelling the progress dialog cancels the loader and forgets the dialog, so
            		// it is not restored.
            		if (pendingTask != null) {
            			pendingTask.cancel(true);
            			pendingTask = null;
            			pendingItem = null;
  		    	        removeDialog(3);
            		}
	            }
	        });
	        dialog = progressDialog;
	        break;
		default:
	        dialog = super.onCreateDialog(id);
	    }

	    return dialog;  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is kept only when shareMenuVisible is set. Refresh is kept only when
		// needRefreshAction is set, and it is captured so deferred progress can be shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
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
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running info loader and drops the service reference.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int selectedId = item.getItemId();
		if (selectedId == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
		} else if (selectedId == R.id.share) {
			String nowPlaying;
			nowPlaying = "";
			// The service's own now-playing text is preferred, skipping the no_track placeholder,
			// and the current item's uri is appended. With no active service, the text falls back
			// to the playlist's current item.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			// If nothing could be built, the share text becomes listening_to with the app name.
			if (nowPlaying.length() == 0) {
				String appName =
					ActivityIds.getName(this, themeIndex);
				nowPlaying = 
					getString(R.string.listening_to,
						appName);
			}
		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		    startActivity(sendIntent);
		    handled = true;
		} else if (selectedId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (selectedId == R.id.refresh) {
	    	// Saves the list position first so refreshAdapter scrolls back to the same row after
	    	// expansion.
	    	savePosition();
			expandPlaylist();
			handled = true;
		} else if (selectedId == R.id.shuffle_mode_on) {
			setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
			handled = true;
		} else if (selectedId == R.id.shuffle_mode_off) {
			setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
			handled = true;
		} else if (selectedId == R.id.repeat_mode_off) {
			// Without a playlist the repeat items are left to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (selectedId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (selectedId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (selectedId == R.id.goto_current_track) {
			// Opens the episode screen for the service's current track only when the service holds
			// this playlist and has a current index. onPrepareOptionsMenu hides the item
			// otherwise.
			boolean correctPlaylist =
					playlist != null && audioService != null;
			if (correctPlaylist) {
				correctPlaylist = playlist.isSameAs(audioService.getPlaylist());
			}
			int trackIndex = -1;
			if (correctPlaylist) {
				trackIndex = playlist.getCurrentIndex();
			}
			if (correctPlaylist && trackIndex != -1) {
				final Intent intent = new Intent(this, Podcast25969_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", trackIndex);
				Podcast25969_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback bookkeeping each time the screen leaves the
		// foreground.
		savePosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, the saved track-info fields are copied into the view, and each heading,
		// divider and text trio with an empty value is hidden. For dialog 3, the loader that
		// matches the pending item is started.
		if (id == 2) {
	    	if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (titleView != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading =
				        trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = 
				        trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading =
				        trackInfoView.findViewById(R.id.album_heading);
				View albumLine = 
				        trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading =
				        trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
				        trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading =
				        trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
				        trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading =
				        trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
				        trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(
										R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the text's height
							// is known. An earlier scrollTo would be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, 
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
	    	}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams load stream statistics unless the uri matches lastBadHtml; in that
				// case the dialog opens at once with empty stream info.
				if (item.type.isLiveStream()) {
					String html = item.uri;
					if (isDifferentHtml(html)) {
						pendingItem = item;
						Podcast25969StreamLoadListener loadListener = new Podcast25969StreamLoadListener(this, item);
						Loader loader = new Loader(loadListener);
						pendingTask = loader;
						loader.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					// Packaged assets use an asset info task and other files an HTTP info task.
					// Both report to the same callback.
					pendingItem = item;
					Podcast25969InfoCallback loadListener = new Podcast25969InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task =
									new AssetInfoTask(loadListener);
						pendingTask = task;
						try {
							String fileName = item.uri;
							String folderName =
									(playlist != null) ? playlist.folder : null;
							boolean hasFolder =
									folderName != null &&
										!("".equals(folderName));
							AssetFileDescriptor afd;
							String pathName;
							// The asset path is folder/file when the playlist has a non-empty
							// folder. For example, folder "pod" and uri "ep1.mp3" give
							// "pod/ep1.mp3".
							if (hasFolder) {
								pathName =
										folderName + "/" + fileName;
							} else {
								pathName = fileName;
							}
							afd =
									this.getAssets().openFd(pathName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Podcast25969InfoRunnable(this, item));
							}
						}
					} else {
						HttpInfoTask task =
									new HttpInfoTask(loadListener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to load, the removal and its toast are posted so they run after the
				// dialog framework finishes showing the dialog being prepared.
				if (handler != null) {
					handler.post(new Podcast25969ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

    	// Shows goto_current_track only when the service holds this playlist and that list has a
    	// current index. This matches the check in onOptionsItemSelected.
    	MenuItem currentItem = menu.findItem(R.id.goto_current_track);
    	if (currentItem != null) {
			boolean correctPlaylist =
					playlist != null && audioService != null;
			if (correctPlaylist) {
				correctPlaylist = playlist.isSameAs(audioService.getPlaylist());
			}
			int trackIndex = -1;
			if (correctPlaylist) {
				trackIndex = playlist.getCurrentIndex();
			}
			if (correctPlaylist && trackIndex != -1) {
				currentItem.setVisible(true);
			} else {
				currentItem.setVisible(false);
			}

    	}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The stored sound request completes only when the first result is granted. After any
		// code, the pending pair is cleared.
		switch (requestCode) {
			case 1:
            {
                // If request is cancelled, the result array is
            	// empty.
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingRequestItem,
                			RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingRequestItem,
                			RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingRequestItem,
                			RingtoneManager.TYPE_ALARM);
                }
                break;
            }
    		// Other request codes go to super unchanged.
    		default:
    			super.onRequestPermissionsResult(
    					requestCode, permissions, grantResults);
    			break;
		}
		pendingRequestCode = -1;
		pendingRequestItem = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// On a return from the stopped state, an expandable playlist is refreshed according to the
		// manager's saved status. EXPANDED starts a new expansion, SAVED reloads with a 24 hour
		// max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus plStat =
					Podcast25969_PlaylistManager.readStatus(this);
			if (plStat == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (plStat == PlaylistStatus.SAVED) {
				long timeDiff = 24 * 60 * 60 * 1000; // 24 hours in millisecs
				loadPlaylist(timeDiff);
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; the next onPause resets the mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Writes the keys that onCreate reads back. The description's scroll offset is taken from
		// the live view only while the info dialog shows; otherwise the key is absent and onCreate
		// falls back to 0.
		super.onSaveInstanceState(bundle);
		// pendingItem is written only when set, so a missing key restores as null.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = 
			        trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", 
						trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the default play mode, binds both services unless bound or pending, and registers
		// the four receivers, which stay registered until onStop.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START",
					null, this, AudioCacheService.class);
	        bindService(cacheIntent, cacheConnection,
	        		Context.BIND_AUTO_CREATE);
		} 

		// Cache broadcasts cover download, status, already-cached, delete, load, cancel and error
		// events for AudioCacheServiceReceiver.
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter(
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction(
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction(
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction(
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction(
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction(
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction(
				"com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceStatusFilter = new IntentFilter(
				"com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			audioServiceStatusFilter.addAction(
				"com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceStatusFilter.addAction(
				"com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			audioServiceStatusFilter.addAction(
				"com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			audioServiceStatusFilter.addAction(
				"com.mivorio.dev245803.app668938.broadcast.ERROR");
			audioServiceStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, 
						audioServiceStatusFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
				"com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction(
				"com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver,
						ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver,
						playlistFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// stops the sync task, unbinds and unregisters, and resets every flag so onStart can redo
		// the work.
		if (playlistExpandable) {
			boolean isSaving = Podcast25969_PlaylistManager.isSavingOrExpanding(this);
			if (!isSaving) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // A bind that was only requested is also undone, because bindService was called and must
        // be paired with unbindService.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
		// The adapter drops its cache source before the cache service is unbound.
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}


	/**
	 * Receives the two SetRingtoneService results; both branches take no action.
	 */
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
	 * Reacts only while the service holds this playlist. State changes redraw the list, position
	 * changes move the seek bar and time label, and errors become status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
			if (isPlayingPlaylist()) {
		        if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
		        	String stateName =
		        			intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
		        	int playerType =
		        			intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
		        	RecyclerView.Adapter adapter =
		        			recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
		        } else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						int pos = intent.getIntExtra(
								"com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
						// The bar's maximum is reset from the service duration on every update, so
						// the position and the maximum stay in the same units.
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					}
		        } else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        } else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
		        } else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
		        	String message = intent.getStringExtra(
		        			"com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
		        	if (message != null) {
		        		showStatusText(message);
		        	}
		        }
			}
	    }
	}

	/**
	 * Status changes redraw the list. A finished or already-cached download with AUTOPLAY starts
	 * that row in the service, deleting a row's file shows a toast, loading this screen's cache
	 * file restarts the sync, and errors are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null)	{
	        		adapter.notifyDataSetChanged();
	        	}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.mivorio.dev245803.app668938.extra.FROM_URI");
				// Only uris found in the current playlist are acted on; position -1 means the file
				// is not in this list.
				if (fromUri != null && fromUri.length() > 0) {
					int position = -1;
					if (playlist != null) {
						position =
								playlist.indexOfUri(fromUri);
					}
					if (position != -1) {
						boolean autoplay = intent.getBooleanExtra(
								"com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
						if (autoplay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							// The play intent targets AudioService by class, so it works before
							// any binding. bindAudioService then connects unless a bind is already
							// pending.
							Intent playIntent = new Intent(
									"com.mivorio.dev245803.app668938.audio.action.PLAY", null,
									Podcast25969.this, AudioService.class);
							// Set the requested track index.
							playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
									position);
							playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",
									2);
							startService(playIntent);
							bindAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int position = -1;
					if (playlist != null) {
						position =
								playlist.indexOfUri(fromUri);
					}
					if (position != -1) {
						Toast.makeText(Podcast25969.this,
										R.string.downloaded_file_deleted,
										Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				String filename =
						intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				if (filename != null) {
					// Only this screen's cache file triggers a resync; loads of other files are
					// ignored.
					if (filename.equals("Podcast25969_cache.dat")) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)	{
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra(
								"com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(
									Podcast25969.this,
									errorMessage,
									Toast.LENGTH_LONG).show();
				}
			}
	    }
	}

	/**
	 * LOADED and EXPANDED replace the playlist with the manager's current one, reset repeat to
	 * OFF, keep the playback order, and resync the service and adapter. LOADED also saves the list
	 * again, and EXPANDED ends the spinner. NOT_LOADED falls back to expanding, and an
	 * ERROR_EXPANDING status ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Playlist inPlaylist = null;
	        Playlist.PlaybackOrder playbackOrder;
			Playlist.RepeatMode repeatMode;
	        if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // wasPlaying is computed before the playlist is replaced, so it compares the
		        // service with the old list. A service with no playlist counts as playing it.
		        boolean wasPlaying =
		        		audioService != null &&
		        		(audioService.getPlaylist() == null ||
		        		audioService.getPlaylist().isSameAs(playlist));
		        repeatMode =
		        		Playlist.RepeatMode.OFF;
		        // getPlaybackOrder still reads the old playlist here, so the order survives the
		        // reload.
		        playbackOrder =
				        getPlaybackOrder();
	        	inPlaylist =
	        			Podcast25969_PlaylistManager.getCurrentPlaylist();
				if (inPlaylist != null) {
					playlist = inPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
	        } else if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	expandPlaylist();
	        } else if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        boolean wasPlaying =
		        		audioService != null &&
		        		(audioService.getPlaylist() == null ||
		        		audioService.getPlaylist().isSameAs(playlist));
		        repeatMode =
		        		Playlist.RepeatMode.OFF;
		        playbackOrder =
				        getPlaybackOrder();
				inPlaylist =
	        			Podcast25969_PlaylistManager.getCurrentPlaylist();
				if (inPlaylist != null) {
					playlist = inPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
	        } else if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.mivorio.dev245803.app668938.Podcast25969.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String text = intent.getStringExtra(
	        			"com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
	        	if (text != null) {
	        		// The status extra must be an exact PlaylistStatus name, because valueOf
	        		// throws IllegalArgumentException for any other text.
	        		PlaylistStatus status =
	        				PlaylistStatus.valueOf(text);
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

	/**
	 * Runs off the UI thread to reconcile the cache. Downloaded flags are cleared when the file
	 * can't be confirmed, queued items are restarted, and playing or streaming states are set to
	 * STOPPED, STREAMING, PLAYING or PAUSED to match the service. It returns whether anything
	 * changed, so the list redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The service reference is copied once, so the whole walk sees one value even if the
			// field changes meanwhile.
			final AudioService audioService = Podcast25969.this.audioService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// Without storage read access the file check can never pass, so every downloaded
				// flag in the cache is cleared.
				boolean autodelete = CachePreferences.canReadStorage();
				boolean autoupdate = CachePreferences.canWriteStorage();
				if (audioService != null) {
					boolean playingPlaylist =
							playlist.isSameAs(audioService.getPlaylist());
					AudioItem audioServiceItem =
							playingPlaylist ? audioService.getCurrentItem() :
								AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item =
								playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							boolean isCurrentAudioItem =
									item.isSameAs(
											audioServiceItem);
							if (audioCacheService.contains(filename)) {
								CacheItem cacheItem =
										audioCacheService.getItem(
												filename);
								// Clear the downloaded flag unless the
								// cached file actually exists.
								if (cacheItem.downloaded &&
										(!(autodelete &&
												(filename != null && filename.length() > 0)
												&&
												(audioCacheService != null &&
												 (new File(
														 audioCacheService.getFilePath(filename))
														 .exists())))))
								{
									audioCacheService.setDownloaded(filename,
											false);
									changed = true;
								}
								CacheItem.CacheState cacheState =
										cacheItem.state;
					    		boolean wasQueued =
					    				cacheState == 
					    					CacheItem.CacheState.QUEUED;
					    		// Queued items are handed to download again only when storage is
					    		// writable and the item is a remote non-stream.
					    		if (autoupdate && wasQueued) {
					    			if (item.isRemote() &&
					    					!item.type.isLiveStream()) {
										audioCacheService.download(
										item.uri, false, false);
					    			}
								} else if ((cacheState == 
											CacheItem.CacheState.PLAYING ||
										cacheState == 
												CacheItem.CacheState.STREAMING) &&
										(!playingPlaylist ||
												!isCurrentAudioItem)) {
									// Stopped playing it, or
									// switched playlist.
									audioCacheService.setStatus(
											filename, 
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row then follows the service: STREAMING if it plays a
							// stream, PLAYING if it plays otherwise, PAUSED if it is paused.
							if (playingPlaylist &&
									isCurrentAudioItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										// Stream!
										audioCacheService.setStatus(
												filename, 
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										// Play!
										audioCacheService.setStatus(
												filename, 
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									// Pause!
									audioCacheService.setStatus(
											filename, 
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are checked.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item =
								playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							if (audioCacheService.contains(filename)) {
								CacheItem cacheItem =
									audioCacheService.getItem(
											filename);
								// Clear the downloaded flag unless the
								// cached file actually exists.
								if (cacheItem.downloaded &&
										(!(autodelete &&
												(filename != null && filename.length() > 0)
												&&
												(audioCacheService != null &&
												 (new File(
														 audioCacheService.getFilePath(filename))
														 .exists())))))
								{
									audioCacheService.setDownloaded(filename,
											false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
		        if (playlist != null) {
					if (audioCacheService != null) {
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The list is redrawn only after an uncancelled run that changed something, and only
			// while the list still exists.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)	{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        // A value of -1 is ignored, keeping the previous toolbarColor.
        if(vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout, which must contain the recycler, seek bar, time and
		// title views looked up elsewhere in this class.
		setContentView(R.layout.audio_main);
	}

}
