/*
 * Lists podcast episodes in a RecyclerView and drives their playback, download cache, sharing and
 * use as system sounds. In onCreate the activity either asks Podcast25971_PlaylistManager to load
 * or expand a saved JSON playlist, or builds the playlist directly from resource arrays. Loaded
 * lists come back as broadcasts to PlaylistManagerReceiver, which installs the list and syncs it
 * with the bound AudioService. onStart binds AudioService and AudioCacheService and registers four
 * receivers, and onStop undoes each of them, so the two methods must stay paired. Context-menu
 * entries carry their action in the group id and the playlist position in the item id.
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

import com.mivorio.dev245803.app668938.AudioService.PlaybackState;
import com.mivorio.dev245803.app668938.CacheItem.CacheState;
import com.mivorio.dev245803.app668938.Playlist.FillMode;
import com.mivorio.dev245803.app668938.Playlist.NavigationMode;
import com.mivorio.dev245803.app668938.Playlist.PlaybackOrder;
import com.mivorio.dev245803.app668938.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Podcast25971 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * Shows one row per playlist item. Its adapter is created on first use in updateAdapter, and
	 * several handlers cast it to PlaylistAdapter, so any other adapter type would break those
	 * casts.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Kept so savePosition can read the first fully visible row and updateAdapter can scroll back
	 * to it through the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Each receiver is non-null only between onStart and onStop. onStart registers one only while
	 * its field is null, and onStop unregisters it and nulls the field, so repeated starts never
	 * register a receiver twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The list the rows show. When the bound service already holds the same list, this field is
	 * replaced by the service's own instance, so that current index and state are shared rather
	 * than copied.
	 */
	private Playlist playlist;
	/**
	 * Assigned when the audio binding connects and cleared in onDestroy. It stays null until then,
	 * so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Assigned when the cache binding connects. Menu building and downloads fall back to intents
	 * or omit entries while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Looked up lazily the first time a position broadcast arrives, and reset in onStop so the
	 * next start looks it up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitle;
	/**
	 * At most one cleanup pass is tracked. Every place that starts a new one first cancels the
	 * previous task held here.
	 */
	private CacheCleanupTask cleanupTask;
	private CacheSource cacheSource;

	/**
	 * -1 means not yet resolved. onCreate fills it once from ActivityIds, and the share fallback
	 * uses it to name this screen.
	 */
	int activityId = -1;
	/**
	 * 1 ringtone, 2 notification, 3 alarm, -1 none. The value is also used as the
	 * runtime-permission request code, which lets onRequestPermissionsResult map the answer back
	 * to the sound type.
	 */
	private int pendingType = -1;
	/**
	 * Playlist position waiting to be set as a sound. It is cleared together with pendingType
	 * whenever a request finishes, is refused or is cancelled.
	 */
	private int pendingIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * cacheBound is set when the cache binding connects; cacheBinding is set as soon as
	 * bindService is called. Both are tested so that a second start before the connection arrives
	 * does not bind again.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retaining;
	/**
	 * Records a showProgress request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored across
	 * recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays describe a list the playlist manager must expand. It selects
	 * between the service-driven path and the direct build path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private int toolbarColor;
	/**
	 * Forced to false in onCreate. When true, the first service connection or adapter update
	 * starts track 0.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Static gate for the download and download-and-play context entries.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Last text passed to setTrackTitle. It is saved so the title can be restored after
	 * recreation.
	 */
	private String statusText;

	/**
	 * One checker instance is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * The track-info fetch currently in flight. It is cancelled in onDestroy or when the progress
	 * dialog is cancelled, and cleared by showTrackInfo once a result arrives.
	 */
	Cancelable activeTask;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
	 * can resume the fetch through dialog 3.
	 */
	AudioItem pendingItem;
	/**
	 * Volatile because fetch callbacks may read or write it off the UI thread. isNewTrack compares
	 * a live-stream URI against it to decide whether to download info again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be visible. The dialog's OK and cancel actions reset it,
	 * and onPrepareDialog only fills the view while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info description. It is captured in onSaveInstanceState and reapplied
	 * when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Text for the info dialog sections. showTrackInfo fills these fields and onPrepareDialog
	 * renders them; a null or empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Delegates to the shared static checker, passing this activity and a fixed key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Candidate parent screens come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * These fixed answers to base-class hooks keep the toolbar but turn off custom window
	 * colouring and the detail-screen behaviour.
	 */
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
     * Builds share text as the title, then album, artist and formatted date inside parentheses
     * joined by ", ", then a space and the URI, all wrapped in the listening_to string. For
     * example, title "Ep 1" with no album, artist "Ann" and a date gives "Ep 1 (Ann, <date>)
     * <uri>". An empty title falls back to the URI alone, and a null item or missing URI puts an
     * empty string into the template.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one of the three extras is present,
                // so a bare title is followed directly by the URI.
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // The stored date string goes through DateParser, and the result is
                            // shown in abbreviated date form through DateUtils using this
                            // context's locale.
                            java.util.Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            java.util.Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        java.util.Date parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is known to be non-empty here, so the first branch applies and a
                // single space separates it from the URI.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the sound type and position as pending, then checks storage write permission. If the
     * permission is missing, the method either shows a rationale dialog or asks directly; the type
     * doubles as the request code so onRequestPermissionsResult can map 1, 2 or 3 back. If the
     * permission is already granted, the sound is set at once and the pending values are cleared.
     */
    private void requestSoundPermission(int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType was set from type at the top of this method,
                                        // so the request code still matches the chosen sound kind.
                                        ActivityCompat.requestPermissions(Podcast25971.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        // Declining or cancelling clears the pending pair, so a
                                        // later permission or settings result does not replay a
                                        // request the user refused.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// This mapping from 1, 2 and 3 to ringtone, notification and alarm matches the
			// context-menu groups and the request codes handled in onRequestPermissionsResult.
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Starts the playlist manager with a LOAD action for the JSON file and a maximum age in
	 * milliseconds. The outcome returns as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
	 * which makes the receiver expand the list instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.action.LOAD",
				null, this, Podcast25971_PlaylistManager.class);
 	   	playlistIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
 	   			"Podcast25971_playlist.json");
 	   	playlistIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Sets up the list view, restores saved dialog and menu state, then picks how to obtain the
	 * playlist. If the manager is idle and the list is expandable, it loads the saved file. If the
	 * manager is idle and the list is not expandable, it builds the list directly from resources.
	 * If the manager is already busy, it only updates flags and the spinner. Services are bound
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25971_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows never change the RecyclerView's own size, which lets it skip a full relayout when
        // the adapter data changes.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needsRefresh = false;

        // Resolved only once, so the value survives later calls that find it already set.
        if (activityId == -1) {
            activityId = ActivityIds.getIndex(this);
        }

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch or open info dialog at save time means the list must be reloaded
			// fresh, which forces the maximum age to 0 below.
			if (pendingItem != null || showingTrackInfo) {
				needsRefresh = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last error or status text back on the title view after recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Flags that control the refresh menu and spinner are restored so the next
			// options-menu creation shows the same state.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingAutoPlay = false;
		
		// The manager being idle means no load or expand is running, so this instance is the one
		// that must start one.
		if (!Podcast25971_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast25971_track_types, R.array.Podcast25971_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// one day, or force a reload while track info is being restored
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || needsRefresh) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable path: the playlist is built in memory from the four resource
				// arrays with manual fill and repeat off, then shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast25971/podcast_playlist_668938_245803_25971";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Podcast25971_track_files,
						R.array.Podcast25971_track_titles,
						R.array.Podcast25971_track_descriptions,
						R.array.Podcast25971_track_types);
				trackBuilder.fillMode = FillMode.MANUAL;
				// On a fresh create both the playlist and the service are still null, so
				// playbackOrder() returns SEQUENTIAL here.
				trackBuilder.playbackOrder = playbackOrder();
				trackBuilder.repeatMode = RepeatMode.OFF;
				trackBuilder.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25971_Episode";
				playlist = trackBuilder.build();
				updateAdapter();
			}
		} else {
			// A load or expand is already running, for example across a rotation. A fresh start
			// only recomputes whether refresh is needed, while a restored start keeps the saved
			// flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
									R.array.Podcast25971_track_types, R.array.Podcast25971_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the options menu does not exist yet, showProgress only records the request, and
			// onCreateOptionsMenu applies it later.
			if (Podcast25971_PlaylistManager.isExpanding(this)) {
				showProgress();
			} 
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is kept in the rotation field, which stays -1 if no display
		// is available.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist is published through the manager's
	 * static setter so the episode screen can read the same list. The start goes through AdManager
	 * with an AdLauncher wrapping the intent, and negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast25971_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast25971_PlaylistManager.setCurrentPlaylist(playlist);
			AdLauncher adLauncher = new AdLauncher(this, intent);
			AdManager.launch(this, adLauncher);
		}
	}

	/**
	 * Group ids encode the action: 11 download and play, 12 download, 13 cancel download, 14
	 * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. The item id is always the
	 * row position. Without a bound cache service only the share entry can appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				// Remote items that are not yet downloaded get the download and stream choices.
				// Local or downloaded items get the plain playback branch below.
				if (item != null &&
						item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {
						if (shouldShowDownloadMenu(item.uri)) {
							// Download-and-play is hidden while the item is already streaming, but
							// the plain download entry is still offered.
							if (cacheService.getStatus(item.uri) != CacheState.STREAMING) {
								menu.add(11,
										position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0,
									R.string.audio_context_menu_download);
						}
					}
					if (shouldShowCancelDownloadMenu(item.uri)) {
						menu.add(13, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					if (shouldShowStreamMenu(item.uri)) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// A row is active only when the service holds this very playlist and the row
					// is its current index.
					boolean active = (audioService != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrent(position));
					if (active && audioService.isPlaying()) {
						menu.add(16, position, 0,
								R.string.audio_context_menu_pause);
					}
					if (active && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// An inactive row still offers rewind when the cache remembers a position
						// above 0, so the next play would start from the beginning.
						int resumePosition = (cacheService != null) ?
								cacheService.getSavedPosition(item.uri) : -1;
						if (resumePosition > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean active = (audioService != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrent(position));
					// playlist.playbackState is copied from the service by
					// syncPlaylistWithService, so it reflects the service's state for the current
					// row.
					PlaybackState state = playlist.playbackState;
					// Play is offered for every row except the active one while it is actually
					// playing.
					if (!active || state != PlaybackState.Playing) {
						menu.add(15, position, 0,
								R.string.audio_context_menu_play);
					}
					if (active) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						}
						// Stop appears for an active row in any state other than Stopped,
						// including Paused and Preparing.
						if (state != PlaybackState.Stopped) {
							menu.add(17, position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int resumePosition = (cacheService != null) ?
								cacheService.getSavedPosition(item.uri) : -1;
						if (resumePosition > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only when the cache reports a downloaded copy of this URI.
					if (item != null && cacheService.isDownloaded(item.uri)) {
						menu.add(19, position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added after the cache-dependent entries and does not depend on the cache
			// service.
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Returns false with no cache service, or when the item is queued, downloading, downloaded or
	 * playing. Any other state, for example STREAMING, returns true.
	 */
	private boolean shouldShowDownloadMenu(String uri) {
		if (cacheService != null) {
            CacheState state = cacheService.getStatus(uri);
            if (state == CacheState.QUEUED ||
                    state == CacheState.DOWNLOADING ||
                    state == CacheState.DOWNLOADED ||
                    state == CacheState.PLAYING) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancel makes sense only while a transfer is running, so only DOWNLOADING returns true.
	 */
	private boolean shouldShowCancelDownloadMenu(String uri) {
		if (cacheService != null) {
            CacheState state = cacheService.getStatus(uri);
            if (state == CacheState.DOWNLOADING) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Streaming is not offered when the item is already streaming, downloading, downloaded or
	 * playing.
	 */
	private boolean shouldShowStreamMenu(String uri) {
		if (cacheService != null) {
            CacheState state = cacheService.getStatus(uri);
            if (state == CacheState.STREAMING ||
                    state == CacheState.DOWNLOADING ||
                    state == CacheState.DOWNLOADED ||
                    state == CacheState.PLAYING) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancels any info fetch and drops the service reference. Unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	/**
	 * Saves scroll position and playback state on every pause, so updateAdapter can restore them
	 * when the list is shown again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		
		retaining = false;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by requestSettingsPermission. If
	 * write access was granted and a sound request is still pending, the flow continues with the
	 * storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
					requestSoundPermission(pendingType, pendingIndex);
                }
            } else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons. Play hands this playlist to the service and
	 * asks it to play the current index, or 0 when there is no list. Prev and next go through the
	 * service only when it is playing this list; otherwise they move the list's own cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					// The intent targets the running service's class with its own play action, so
					// the service receives the command through onStartCommand as well as the
					// direct setPlaylist call above.
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
				}	
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}	
			} else if (id == R.id.prev) {
				if (isAudioActive()) {
					startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isAudioActive()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(NavigationMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL counts as shuffle on, so a tap turns it off; a
				// sequential list is switched to SHUFFLE.
				boolean shuffled = playbackOrder() != PlaybackOrder.SEQUENTIAL;
				if (shuffled) {
					PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setPlaybackOrder(order, message);
				} else {
					PlaybackOrder order = PlaybackOrder.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setPlaybackOrder(order, message);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A missing list or mode
				// counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu and uses the item id as the playlist
	 * position. An item id of -1 or an unknown group goes to the base class, and every handled
	 * group reports true even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 11:
                    if (playlist != null) {
                        // Live streams cannot be cached and are skipped. With no bound service,
                        // the same download is requested by starting AudioCacheService with the
                        // URI and the autoplay flag, and the finished download returns as a
                        // DOWNLOADED or ALREADY_IN_CACHE broadcast.
                        AudioItem playItem = playlist.getItem(id);
                        if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(playItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        // Same as download-and-play, but with autoplay false, so the completion
                        // broadcast does not start playback.
                        AudioItem downloadItem = playlist.getItem(id);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Streaming and playing both go through playTrack, which passes any saved resume
                // position along.
                case 14:
                    playTrack(id);
                    handled = true;
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(id);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 15:
                    playTrack(id);
                    handled = true;
                    break;
                // Pause and stop act only on the row the service is currently playing from this
                // list; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean active = (audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(id));
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean active = (audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(id));
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // For the active row the service seeks to 0 and the cached position is reset. For
                // an inactive row only the cached position is reset, so the next play starts at
                // the beginning.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean active = (audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(id));
                        boolean needUpdate = false;
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(id), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(id), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(id);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Setting a sound first needs write-settings access, which is checked only on
                // Android 6.0 and later, and then storage permission. Each step stores the type
                // and position so the request can continue after the system screen or dialog
                // returns.
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
							requestSoundPermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
							requestSoundPermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                    }
                    handled = true;
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
							requestSoundPermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                    }
                    handled = true;
                    break;
                // Storing the item and opening progress dialog 3 makes onPrepareDialog start the
                // info fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(id);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Builds the share text from the selected row; if that text is empty, it falls
                // back to a sentence naming this screen.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(id);
                            if (shareItem != null) {
                                String nowPlayingText = buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ActivityIds.getName(this, activityId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // This returns directly, so the handled flag below is never reached for unknown
                // groups.
                default:
                    return super.onContextItemSelected(item);
            }

        } else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView, so onPrepareDialog can fill it
	 * each time. Dialog 3 is the indeterminate wait shown while info loads. Cancelling dialog 3
	 * stops the fetch and removes the dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// 2: track info, 3: progress while the track info is fetched
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingItem = null;
							// removeDialog discards the cached instance, so the next showDialog(3)
							// recreates it and onPrepareDialog starts a new fetch.
							removeDialog(3);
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
	}

	/**
	 * The share item becomes a toolbar action when shareInMenu is set, and is removed otherwise.
	 * The refresh item is kept only when refreshNeeded; it is stored in refreshItem so
	 * showProgress and hideProgress can swap its action view, and any deferred progress request is
	 * applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareInMenu) {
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
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Refresh saves the scroll position and re-expands the list. Go-to-current opens the episode
	 * screen only when the service holds this list and has a current index. Share prefers the
	 * service's now-playing text plus the current item's URI, then the list's current item, and
	 * finally the screen's name.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on: {
				PlaybackOrder order = PlaybackOrder.SHUFFLE;
				setPlaybackOrder(order, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
				setPlaybackOrder(order, null);
				handled = true;
				break;
			}
            case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
            case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
            case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean match = playlist.isSameAs(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (match && index != -1) {
						Intent intent = new Intent(this, Podcast25971_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast25971_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
            case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing, so only the URI is kept in
					// that case.
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							ActivityIds.getName(this, activityId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * For dialog 2 each section is filled or hidden as a group of heading, divider and text,
	 * depending on whether its field is empty. For dialog 3 the fetch for pendingItem starts here,
	 * so reopening the dialog after recreation resumes a saved fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}

				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is posted so it runs after the new description text is laid
						// out, restoring the offset saved before recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
			// Live streams are fetched with Loader only when their URI differs from lastBadHtml;
			// otherwise empty info is shown at once. Asset items are read through an asset file
			// descriptor, and other items through HttpInfoTask on the URI. With no pending item an
			// error runnable is posted instead.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrack(item.uri)) {
						pendingItem = item;
						Loader loader = new Loader(new TrackInfoDownloadCallback(this, item));
						activeTask = loader;
						loader.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						activeTask = assetTask;
						try {
							String filename = item.uri;
							String assetFolderName = playlist != null ? playlist.folder : null;
							// Assets are looked up under the playlist's folder. For example,
							// folder "audio" and URI "a.mp3" open "audio/a.mp3", while an empty
							// folder leaves the URI unchanged.
							if (assetFolderName != null && !"".equals(assetFolderName)) {
								filename = assetFolderName + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							activeTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						HttpInfoTask httpTask = new HttpInfoTask(listener);
						activeTask = httpTask;
						httpTask.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Go-to-current is visible only when the service holds this list and the list has a current
	 * index. supportInvalidateOptionsMenu calls elsewhere make this run again after connections
	 * and playlist changes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean match = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				boolean enable = match && index != -1;
				currentTrackItem.setVisible(enable);
			} else {
				currentTrackItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type set in requestSoundPermission, and a grant applies it to
	 * the pending position. The pending pair is cleared on every path, including denial and codes
	 * passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return from the background, an expandable list is refreshed according to the manager's
	 * saved status: EXPANDED triggers a fresh expand, SAVED triggers a load that accepts a file up
	 * to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Podcast25971_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
	 * Marks that the instance is being kept across a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate. The scroll offset is taken from the
	 * live view only while the info dialog is shown; otherwise the previous value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View infoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (infoScroll != null) {
				trackInfoScrollY = infoScroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reloads the play mode, binds both services and registers the cache, audio, ringtone and
	 * playlist receivers with the default category. Each step is guarded so that a start following
	 * a start without a stop does nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		if (!cacheBound && !cacheBinding) {
			// The binding flag is raised before bindService so a second start before the
			// connection callback does not issue another bind.
			cacheBinding = true;
			bindService(new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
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
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
								"com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it. It then
	 * cancels cleanup, unbinds both services, detaches the cache from the adapter before
	 * unbinding, unregisters every receiver, and forgets cached views so they are looked up again
	 * after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast25971_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}

		// audioService keeps its reference after unbinding and is only cleared in onDestroy.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (recyclerAdapter != null) {
			recyclerAdapter.setCacheSource(null);
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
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

		trackTitle = null;

		seekBar = null;
		
		hideProgress();
	}

	/**
	 * -1 means no background colour was found, so the last known colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the audio_main layout when the base class asks for the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies the mode to the service and the list, then saves its name under REPEAT_MODE in a
	 * shared preferences file. A toast is shown only for a non-empty message; the options menu
	 * passes null, so menu changes are silent.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app668938.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// A single toast is reused, so repeated taps replace its text instead of queueing
				// several messages.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			} 			
		}
	}

	// AudioService has no order setter; it shares the playlist object, so the list gets the order.
	private void setPlaybackOrder(PlaybackOrder order, String message) {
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

	/**
	 * Returns true only for a non-null URI that differs from lastBadHtml; a null URI returns
	 * false.
	 */
	private boolean isNewTrack(String uri) {
		boolean newTrack = false;
		if (uri != null && !uri.equals(lastBadHtml)) {
			newTrack = true;
		}
		return newTrack;
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the wait dialog, fills the
	 * info fields from the item and the stream result, and shows dialog 2. An empty or null result
	 * gives a title-only dialog with the stream section hidden.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		activeTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// StreamInfo.empty() is compared by reference, so only the same empty instance
					// counts as no data.
					if (result == null || result == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						String description = result.getCurrentSong();
						if (description.length() > 0) {
							// A current song is appended after a blank line. For example, title
							// "Show" with song "Tune" gives "Show", a blank line, then "Tune".
							trackInfoTitle = item.title + newLine + newLine + result.getCurrentSong();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream block has five lines: online or offline depending on whether
						// streamStatus is non-zero, current and unique listeners, peak, maximum
						// and bitrate.
						trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + newLine +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Stream results carry no artist, album or year, so these fields are blanked
					// and their sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrack(item.uri);
				}
			});
		}
	}

	/**
	 * Moves the list's cursor to the position, then, when both the adapter item and the service
	 * exist, hands the list to the service and starts playback at that index. It also binds the
	 * service if it is not bound yet. Without the service only the cursor moves.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", position);
			if (cacheService != null) {
				int seekTo = cacheService.getSavedPosition(item.uri);
				// A saved position of 0 is still passed; only negative values, meaning none, are
				// left out, so the service starts from its default.
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitle = null;
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with what the service is playing. It runs in
	 * the background and reports whether anything changed, so onPostExecute redraws the rows only
	 * when needed.
	 */
	final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
		public CacheCleanupTask() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// A local snapshot of the field, so that onDestroy nulling it mid-run does not change
			// which branch this pass follows.
			final AudioService audioService = Podcast25971.this.audioService;
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean autoClean = CachePreferences.canReadStorage();
				boolean queueEnabled = CachePreferences.canWriteStorage();
				if (audioService != null) {
					boolean match = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, match is false, so every PLAYING or
					// STREAMING entry here is reset to STOPPED and no new playing status is
					// written.
					AudioItem playing = match ? 
							audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop also stops early once the task is cancelled, for example when a
					// newer pass replaces it.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.isSameAs(playing);
							if (cacheService.contains(uri)) {
								CacheItem meta = cacheService.getItem(uri);
								if (meta.downloaded) {
									// File checks start from the storage-read permission. When
									// storage cannot be read, fileExists stays false and each
									// downloaded entry is marked not downloaded.
									boolean fileExists = autoClean;
									if (fileExists) {
										fileExists = cacheService != null && uri != null && uri.length() > 0
												&& new File(cacheService.getFilePath(uri)).exists();
									}
									if (!fileExists) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheState state = meta.state;
								// Queued items are restarted only when storage can be written, and
								// never for live streams.
								if (queueEnabled && state == CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheState.PLAYING ||
													state == CacheState.STREAMING) {
									if (!match || !isPlaying) {
										cacheService.setStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The row the service is on gets STREAMING or PLAYING while it plays,
							// or PAUSED while it is paused. A stopped service leaves that entry as
							// it is.
							if (match && isPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file-existence check runs.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.contains(uri)) {
								CacheItem meta = cacheService.getItem(uri);
								if (meta.downloaded) {
									boolean fileExists = autoClean;
									if (fileExists) {
										fileExists = cacheService != null && uri != null && uri.length() > 0
												&& new File(cacheService.getFilePath(uri)).exists();
									}
									if (!fileExists) {
										cacheService.setDownloaded(uri, false);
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
			// The row redraw is skipped after a cancel, because the newer pass that replaced this
			// one will report its own result.
			if (!isCancelled() && result.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * On connect, a service that already holds a non-empty list that is the same as ours becomes
	 * the owner: its instance replaces the field and the adapter. Otherwise the service receives
	 * our list. Either way a fresh cleanup pass starts, a pending auto-play begins, and the menu
	 * is rebuilt so go-to-current reflects the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				if (cleanupTask != null) {
					cleanupTask.cancel(true);
				}
				cleanupTask = new CacheCleanupTask();
				if (cleanupTask != null) {
					cleanupTask.execute();
				}
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			audioBound = false;
		}
	};
	
	/**
	 * On connect, loads this screen's cache file and attaches the cache to the adapter so rows can
	 * show download state. It also starts a cleanup pass, and the LOADED broadcast for the same
	 * file starts another once loading finishes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("Podcast25971_cache.dat");
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.setCacheSource(cacheService);
			}
			if (cleanupTask != null) {
				cleanupTask.cancel(true);
			}
			cleanupTask = new CacheCleanupTask();
			if (cleanupTask != null) {
				cleanupTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.setCacheSource(null);
			}
		}
	};
	
	private boolean isAudioActive() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Both ringtone broadcasts are received and deliberately ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws rows. DOWNLOADED and ALREADY_IN_CACHE start playback when the request
	 * asked for autoplay and the URI is in this list. DELETED shows a toast for URIs in this list.
	 * LOADED for this screen's cache file reruns cleanup. ERROR shows the service's message when
	 * there is one.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						boolean startPlaying =
								intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
						if (startPlaying) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							// The play intent is built from the action string because audioService
							// may still be null here. bindAudioService then binds so the
							// connection callback can adopt the list.
							Intent playbackIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY",
									null, Podcast25971.this, AudioService.class);
							playbackIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
							playbackIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
							startService(playbackIntent);
							bindAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						boolean startPlaying =
								intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
						if (startPlaying) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							Intent playbackIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY",
									null, Podcast25971.this, AudioService.class);
							playbackIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
							playbackIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
							startService(playbackIntent);
							bindAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						Toast.makeText(Podcast25971.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				String loadedFile = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				if (loadedFile != null && loadedFile.equals("Podcast25971_cache.dat")) {
					if (cleanupTask != null) {
						cleanupTask.cancel(true);
					}
					cleanupTask = new CacheCleanupTask();
					if (cleanupTask != null) {
						cleanupTask.execute();
					}
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Ignore this
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
				if (text != null && text.length() > 0) {
					Toast.makeText(Podcast25971.this, text, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this playlist. State changes redraw
	 * rows, errors go to the title line, and position updates move the seek bar, using the
	 * service's duration as its maximum.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean audioActive = isAudioActive();
			if (audioActive) {
				if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Not used on this activity
				} else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
					// Not used on this activity
				} else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				} else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(position);
						if (timeCurrent == null) {
							timeCurrent = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrent != null) {
							timeCurrent.setText(TimeFormatter.formatMillis(position));
						}
					}
				}
			}
		}
	}
	
	/**
	 * A loaded or expanded list replaces the current one with repeat forced OFF and the previous
	 * playback order kept, then is synced to the service and shown. Only a loaded list is saved
	 * again. NOT_LOADED falls back to expanding, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old list: a service with no list or the same list gets the new one.
				boolean matched = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the assignment below, so the new list inherits the order of the list
				// it replaces.
				PlaybackOrder playbackOrder = playbackOrder();
				Playlist loadedPlaylist = Podcast25971_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncPlaylistWithService(playlist);
					updateAdapter();
					savePlaylist();
					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matched = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaybackOrder playbackOrder = playbackOrder();
				Playlist expandedPlaylist = Podcast25971_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncPlaylistWithService(playlist);
					updateAdapter();
					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideProgress();
			} else if ("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded list to the service and carries over its position. If the service's
	 * list neither matches the field nor is the same as the new list, the method returns without
	 * touching the service. Otherwise it finds the service's current item in the new list and
	 * copies the playback state. Callers set the field to newList first, so the matches test sees
	 * the new list.
	 */
	private void syncPlaylistWithService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureLoaded();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newList)) {
						return;
					}
					// The service list's index is trusted only when it points at the item the
					// service is playing. Otherwise the item is searched in the new list, first as
					// an item and then by URI. For example, an item found by URI at 5 makes 5 the
					// new index, while -1 leaves the cursor alone.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Creates the adapter once, then only swaps in the list and cache source, and restores the
	 * saved scroll row, which defaults to 0. A pending auto-play starts track 0 when the service
	 * is stopped, or paused on a different list, and is cleared either way.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this, playlist, cacheService,
							R.layout.podcast_list_row_podcast25971));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCacheSource(cacheService);
					}
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * The list's own order wins, then the service's, and SEQUENTIAL is used when neither exists.
	 */
	private PlaybackOrder playbackOrder() {
		PlaybackOrder order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * Stores the first fully visible row, the list's state name and its current index in this
	 * activity's preferences; updateAdapter reads the row back. playlist.playbackState must be
	 * non-null whenever the list exists, since name() is called on it.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, which is stored as 0.
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = firstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION ? firstCompletelyVisibleItemPosition : 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The list is published through the manager's static slot before the SAVE request, so the
	 * service saves this instance. The PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.action.SAVE",
				null, this, Podcast25971_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25971_playlist.json");
		Podcast25971_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}
	
	/**
	 * Bound at most once: the binding flag covers the gap before the connection callback sets
	 * audioBound.
	 */
	private void bindAudioService() {
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}		
	}

	/**
	 * Shows the spinner as the refresh item's action view, or defers the request until
	 * onCreateOptionsMenu creates that item.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu creation does not show a spinner for a
	 * finished job.
	 */
	private void hideProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Seeds the manager's current playlist with a list built from the expander settings alone,
	 * then sends the four resource array ids and the file name with save-after-expanding set. The
	 * spinner shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast25971_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast25971/podcast_playlist_668938_245803_25971";
		expander.fillMode = FillMode.MANUAL;
		expander.playbackOrder = playbackOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25971_Episode";
		Podcast25971_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast25971_track_files);
		playlistIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast25971_track_titles);
		playlistIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast25971_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast25971_track_types);
		playlistIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25971_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showProgress();
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles. Declining or cancelling clears
	 * the request.
	 */
	private void requestSettingsPermission(int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev245803.app668938"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;

	private Toast toast = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread even when the fetch callbacks run elsewhere.
	 */
	private final Handler handler = new Handler();
	
	private int seekPosition = -536870913;
	private int duration = -536870913;
	
	/**
	 * The audio binding flags follow the same pattern as cacheBound and cacheBinding.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * These gate the ringtone, notification and alarm context actions in groups 1, 2 and 3.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private MenuItem refreshItem;
	/**
	 * shareEnabled gates the share context entry and its handling; shareInMenu turns the toolbar
	 * share item into an always-shown action.
	 */
	private boolean shareEnabled = false;
	private boolean shareInMenu = false;
	/**
	 * Flipped on every run of the periodic task.
	 */
	private boolean titleVisible = false;
	
	/**
	 * Requires mounted external storage and a valid position. Live streams are refused, and so is
	 * a ringtone on a device without telephony. Otherwise SetRingtoneService is started with the
	 * item, the playlist folder and the sound type, and each refusal is reported in a toast.
	 */
	private void setAsSound(final int index, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								soundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// When no TelephonyManager is available, noTelephony is false, so the
						// ringtone request goes ahead.
						boolean noTelephony = (telephonyManager != null &&
								telephonyManager.getPhoneType() ==  TelephonyManager.PHONE_TYPE_NONE);
						if (noTelephony && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									Podcast25971.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Podcast25971.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast25971.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String format = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(Podcast25971.this, format,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are named; any other value throws
	 * IllegalArgumentException.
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
	 * Write-settings access is a runtime grant only from Android 6.0 on; earlier versions report
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		} else {
			writeSettings = true;
		}
		return writeSettings;
	}

	/**
	 * Moves the seek bar to the service position and reschedules itself every 1000 ms through the
	 * seek bar while the service is playing. A position of -1 shows 0:00. Nothing happens while
	 * the service or seek bar is missing, which also ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
    			if (seekBar != null) {
		    		int seekPosition = audioService.getPosition();
		    		if (seekPosition != -1) {
		    			seekBar.setProgress(seekPosition);
		    			if (timeCurrent == null) {
		    				timeCurrent = (TextView) findViewById(R.id.time_current);
					    }
		    			if (timeCurrent != null) {
		    				timeCurrent.setText(TimeFormatter.formatMillis(seekPosition));
		    			}
		    		} else {
		    			seekBar.setProgress(seekPosition);
		    			if (timeCurrent == null) {
		    				timeCurrent = (TextView) findViewById(R.id.time_current);
		    			}
		    			if (timeCurrent != null) {
		    				timeCurrent.setText("0:00");
		    			}
		    		}
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
    			}
    		}
        }
    };

	/**
	 * Each run toggles the elapsed-time view between visible and invisible, making it blink. Runs
	 * do nothing until that view has been looked up.
	 */
	private PeriodicTask periodicTask = new PeriodicTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (titleVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * The text is stored before the view lookup, so it is saved across recreation even when the
	 * title view is not found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}

}
