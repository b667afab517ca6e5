/*
 * Shows one podcast playlist in a RecyclerView and drives playback and per-episode downloads
 * through two bound services, AudioService for the player and AudioCacheService for cached files.
 * The list is either built at once from resource arrays or requested from
 * Podcast25967_PlaylistManager, which answers by broadcast; PlaylistManagerReceiver then swaps the
 * playlist field, aligns it with the list the player already holds, and rebinds the adapter.
 * onStart binds both services and registers four receivers, and onStop saves the list and undoes
 * each of those steps. After either service connects, and after the cache index loads, a
 * background CacheCleanupTask reconciles each item's cache record with the disk and the player.
 * Context-menu group ids select the action and item ids carry the playlist index; setting a sound
 * needs the write-settings grant and then storage permission.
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

/**
 * Serves as its own click listener for the transport buttons, and as the item-click listener and
 * context-menu source that refreshAdapter passes to PlaylistAdapter.
 */
public class Podcast25967 extends MivorioActivity
        implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Gates the download and download-and-play entries (groups 11 and 12) in onCreateContextMenu.
	 */
	private static boolean allowDownload = false;

    /* Parent processing */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Supplies the class names from the activity_000_classes resource array to the base class;
     * isParentReachable asks the shared static parentHelper with this activity and the "material"
     * key.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* Analytics tracking */
    @Override protected String getActivityTypeForAnalytics() { return "Podcast"; }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this,"material");
    }

    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared only in onDestroy. It
     * stays null until the bind completes after onStart, so each use checks it first.
     */
    protected AudioService audioService;

	protected AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBindRequested is set before bindService and cacheServiceBound once the connection
	 * arrives, so onStart never binds twice. onStop unbinds when either flag is set and then
	 * clears both.
	 */
	protected boolean cacheServiceBound;
	protected boolean cacheBindRequested;
	/**
	 * Taken from the cache service binder and handed to the adapter as its cache source. The
	 * cleanup task, the context menu and playTrack read cache states and saved positions through
	 * it.
	 */
	protected AudioCacheService audioCacheService;
	protected AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Runs off the main thread and brings each playlist item's cache record back in line with the
	 * file system and with the live player. It returns true when any record changed, so
	 * onPostExecute redraws the list only then. Being a raw AsyncTask, it is started with an empty
	 * Void array and returns a boxed Boolean.
	 */
	final class CacheCleanupTask extends AsyncTask
	{
		@Override protected Object doInBackground(Object[] params) {
			// Copied into a local so the whole pass uses one service reference, even though
			// onDestroy may null the field while the pass runs.
			final AudioService audioService = Podcast25967.this.audioService;
			boolean itemModified = false;

			// With no playlist or no cache service there is nothing to reconcile, and the task
			// returns false.
			if ((playlist != null) && (audioCacheService != null))
			{
				// Check cache items vs the playlist.
				boolean keepCached = CachePreferences.canReadStorage();
				// When write access is granted, items still marked QUEUED are started below.
				// Without it they stay queued.
				boolean downloadQueued = CachePreferences.canWriteStorage();


				// There are two passes. With a service the task also corrects PLAYING, STREAMING
				// and PAUSED marks; without one it only checks downloaded files.
				if (audioService != null)
				{
					// Running but which playlist?
					boolean mainPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// The service's current item is used only when the service plays this same
					// list. Otherwise AudioItem.empty() is the comparison target and the state
					// fix-up further down is skipped, because mainPlaylist is false.
					AudioItem currentItem = mainPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on each turn, so a cancel from onStop or from a newer
					// startCacheCleanup ends the pass between items.
					for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Is this file in the cache?
                            if (audioCacheService.contains(url)) {
                                CacheItem ci = audioCacheService.getItem(url);

                                // Check to see it's been removed...
                                {
                                    boolean playedItemHasBeenRemoved = false;
                                    // Rule for downloaded entries: if canReadStorage is off they
                                    // are always evicted. If it is on, they are evicted only when
                                    // their file is no longer on disk.
                                    if (ci.downloaded) {
                                        playedItemHasBeenRemoved = true;

                                        if (keepCached) {
                                            // Check if it is now deleted.
                                            if ((audioCacheService != null) && (url != null)
                                                    && (url.length() > 0)) {
                                                // getFilePath maps the URL to its cached file. If
                                                // that file no longer exists, the record is marked
                                                // not downloaded.
                                                String filename = audioCacheService.getFilePath(url);
                                                File file = new File(filename);
                                                if (file.exists()) {
                                                    playedItemHasBeenRemoved = false;
                                                }
                                            }
                                        }

                                        if (playedItemHasBeenRemoved) {
                                            // Remove from cache.
                                            audioCacheService.setDownloaded(url, false);
                                            itemModified = true;
                                        }
                                    }
                                }

                                // Is it marked in some other way that needs to be reset?
                                {
                                    CacheItem.CacheState state = ci.state;
                                    // Only remote items that are not live streams are restarted.
                                    // The false, false pair is the same one the plain download
                                    // menu entry (group 12) passes.
                                    if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                        // Start downloading it now (it wasn't started yet).
                                        if (item.isRemote() && !item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri, false, false);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING)) {
                                        // A PLAYING or STREAMING mark on any item other than the
                                        // service's current one is left over, so it is reset to
                                        // STOPPED. The current item is rewritten just below.
                                        if (!mainPlaylist || !isCurrent) {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            itemModified = true;
                                        }
                                    }
                                }
                            }

                            // Update state of current item.
                            if (mainPlaylist && isCurrent) {
                                // The current item's mark follows the live service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused. A stopped service
                                // leaves the record as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        itemModified = true;
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        itemModified = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    itemModified = true;
                                }
                            }
                        }
					}
				}
				else
				{
					// Automatically remove from cache if necessary.
					int count = playlist.size();
					// Without a service, only the downloaded-file check runs, with the same
					// eviction rule as the first pass.
					for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.contains(url)) {
                                CacheItem ci = audioCacheService.getItem(url);
                                if (ci.downloaded) {
                                    boolean playedItemHasBeenRemoved = true;
                                    if (keepCached) {
                                        // Check if it is now deleted.
                                        if ((audioCacheService != null) && (url != null) && (url.length() > 0)) {
                                            String filename = audioCacheService.getFilePath(url);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                playedItemHasBeenRemoved = false;
                                            }
                                        }
                                    }
                                    if (playedItemHasBeenRemoved) {
                                        audioCacheService.setDownloaded(url, false);
                                        itemModified = true;
                                    }
                                }
                            }
                        }
					}
				}
			}

			return new Boolean(itemModified);
		}

		/**
		 * Because this is empty, a cancelled pass never redraws. Records it already changed stay
		 * changed, and the next pass's redraw shows them.
		 */
		@Override protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean itemModified = (Boolean)result;
			// The adapter reads item states from the cache source, so a notifyDataSetChanged is
			// needed after records change. Skipping it when nothing changed avoids a needless
			// rebind.
			if (!isCancelled() && itemModified && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	/**
	 * At most one task is kept here. startCacheCleanup cancels the previous one before replacing
	 * it, and onStop cancels and clears it.
	 */
	private CacheCleanupTask cacheCleanupTask;
	// Popup dialog with track details.
	protected View trackInfoView;
	/**
	 * Scroll offset of the track-details dialog. It is saved in onSaveInstanceState, reapplied by
	 * onPrepareDialog after recreation, and reset to 0 by showTrackInfo for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2, filled by fillTrackInfo and carried across recreation in the saved
	 * bundle. A null or empty field hides its heading, rule and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose details dialog 3 is fetching. It is saved as a Parcelable so the fetch can start
	 * again after recreation, and it is cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running details fetch. Cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	Cancelable trackInfoTask;
	/**
	 * differsFromLastError compares an item URI against this string; when they are equal, a
	 * live-stream item skips the fetch and shows empty metadata. It is saved and restored under
	 * the LastBad7Html key.
	 */
	volatile String lastErrorHtml;

	/**
	 * -1 means not yet computed. onCreate fills it from ActivityIds.getIndex, and the share paths
	 * pass it to ActivityIds.getName for the fallback text.
	 */
	private int themeColor = -1;
	/**
	 * True when the track resources call for expansion through the playlist manager. It decides
	 * whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
	/**
	 * Holds a spinner request made before the options menu exists. onCreateOptionsMenu applies it
	 * once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh entry survives onCreateOptionsMenu. It is saved with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * The list the adapter shows. It is replaced whole when the playlist manager broadcasts a
	 * loaded or expanded list. It can be the very object the player holds, because
	 * onServiceConnected adopts the service's instance when the two are the same playlist.
	 */
	private Playlist playlist;
	private CacheSource pendingCacheItem;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	/**
	 * Last text passed to setTrackTitle. It is saved so onCreate can show it again after
	 * recreation.
	 */
	private String statusText;

    /**
     * -1 means no request is pending. The code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist index survive the trip through the system permission prompt or the write-settings
     * screen. They are cleared once the request is granted, denied or cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackType = -1;

	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * One Toast is reused by setRepeatMode and setPlaybackOrder, so each new message replaces the
	 * text of the same toast instead of creating another.
	 */
	private Toast toast = null;

	private int unsetValue1 = -0x20000001;
	private int unsetValue2 = -0x20000001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the grant is now present and a request is still pending, the storage-permission step
		// runs next; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Try it again if there is still a pending request.
				if (permissionRequestCode != -1 && pendingTrackType != -1) {
					requestStoragePermission(permissionRequestCode, pendingTrackType);
				}
			} else {
				// Clear request.
				permissionRequestCode = -1;
				pendingTrackType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed( ) {
		super.onBackPressed();
	}

	/**
	 * Same pair pattern as the cache flags. playTrack also sets audioBindRequested when it binds
	 * with its play intent.
	 */
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;

	// Whether to allow use of various controls or not.
	private boolean ringtoneAllowed = false;
	/**
	 * Context-menu groups 1 to 3 in onContextItemSelected act only when their matching flag is
	 * true.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the per-item share entry (group 4) when the menu is built and again when
	 * it is chosen. shareMenuEnabled decides whether the toolbar share item is kept.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;

	private boolean timeVisible = false;

	/**
	 * Created on the thread that constructs the activity, the main thread, so posted runnables run
	 * where views may be touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotationValue = -1;

	// Service connection for audio playback.
	private ServiceConnection audioConnection = new ServiceConnection() {
		// If the service already holds a non-empty list that isSameAs this one, the activity
		// adopts the service's instance, so current index and state are shared, and gives it to
		// the adapter. If the service's list is empty or null, this list is handed over without
		// starting playback. A different non-empty list in the service is left alone.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Get reference to service.
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;

			// What playlist is running?
			if ((playlist != null) && (audioService != null)) {
				Playlist svc = audioService.getPlaylist();
				if ((svc != null) && (svc.size() != 0)) {
					if (playlist.isSameAs(svc)) {
						playlist = svc;
						// The value 2 is the same PLAYER_TYPE that bindAudioService and each play
						// intent send.
						audioService.playerType = 2;
						audioService.setActive(true);

						// The adapter is null until refreshAdapter has run once, for instance
						// while the playlist manager is still loading.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svc);
						}
					}
				} else {
					// No playlist, set it. Don't start playback though.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Perform cache maintenance to restore correct state for all items.
				startCacheCleanup();

				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// onPrepareOptionsMenu reads audioService to decide whether goto_current_track shows,
			// so the menu is rebuilt now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared. audioBindRequested stays set, so onStop still
			// unbinds.
			audioServiceBound = false;
		}
	};

	// Service connection for cache service.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Loads this activity's cache index file. A LOADED broadcast carrying the same filename
		// starts another cleanup pass in AudioCacheServiceReceiver. Cleanup also runs here,
		// because either service connection may arrive first and each pass needs both references.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Get reference to service.
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.loadCache("Podcast25967_cache.dat");
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			// Perform cache maintenance to restore correct state for all items.
			startCacheCleanup();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// The adapter gets a null source so its rows stop reading cache states from a service
			// that has gone.
			cacheServiceBound = false;
			pendingCacheItem = null;
			// Send a null CacheSource to the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	// Blinks the current time view.
	private PeriodicTask blinkTask = new PeriodicTask(new Runnable() { @Override public void run() {
		// Each run applies timeVisible and then flips it, so successive runs alternate between
		// VISIBLE and INVISIBLE. INVISIBLE keeps the view's layout space, so the row does not
		// jump.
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

	// Updates the seek bar and time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		// Reads the position from the service on each run. A position of -1 shows 0:00. The
		// runnable posts itself again one second later through the seek bar only while the service
		// reports playing, so pause or stop ends the loop, and it must be posted afresh to resume.
		// onStop nulls seekBar, which also ends it.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled( ) {
		return true;
	}

	@Override
	protected boolean isDetailActivity( ) { return false; }

	/**
	 * Sets up the list and restores saved state, then chooses how to get the playlist. If the
	 * playlist manager is idle, an expandable list is requested through loadPlaylist and a plain
	 * list is built at once from resource arrays. If the manager is busy, only the flags are
	 * worked out and the spinner shown while expanding; the list then arrives by broadcast.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25967_activity_title);

		// Set up the playlist view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Item changes never resize the RecyclerView itself, so it can skip relayout of its own
		// bounds on adapter updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1)
		{
			themeColor = ActivityIds.getIndex(this);
		}

		// Restore state if possible.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a details fetch was in progress or the dialog was open. The load below
			// then uses a max age of 0 instead of one day.
			restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) { setTrackTitle(statusText); }

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		// The playlist manager may still be loading or expanding from before recreation. Starting
		// a second request then would race with the first, so that branch only waits for its
		// broadcast.
		if (!Podcast25967_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25967_track_types, R.array.Podcast25967_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load right away when track info is involved, otherwise accept a playlist up to a day old.
				long expansionTime = 86400000L;
				boolean wasShowingOrJustShowedTrackInfo = showingTrackInfo || restoringTrackInfo;
				if(wasShowingOrJustShowedTrackInfo)
				{
					expansionTime = 0L;
				}
				loadPlaylist(expansionTime);
			}
			else
			{
				// Uses the same path, fill mode, repeat mode and episode class as
				// expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same storage path, fill mode, repeat mode and detail activity as expandPlaylist
				// uses, so both paths produce lists with the same settings.
				expander.path = "Podcast25967/podcast_playlist_668938_245803_25967";
				// Items come from the four parallel resource arrays: files, titles, descriptions
				// and types.
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
					this, R.array.Podcast25967_track_files,
						R.array.Podcast25967_track_titles, R.array.Podcast25967_track_descriptions,
						R.array.Podcast25967_track_types
				);
				resourceExpander.fillMode = Playlist.FillMode.MANUAL;
				// In onCreate both the playlist and the service are still null, so getShuffleMode
				// returns SEQUENTIAL here.
				resourceExpander.playbackOrder = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25967_Episode";
				// Built synchronously, so refreshAdapter can attach it now. The cache source may
				// still be null and is added when the cache service connects.
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the flags are worked out from the
			// resources. After recreation the saved flags already hold them.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25967_track_types, R.array.Podcast25967_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast25967_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Attach the banner ad.
	    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }
    }

    /**
     * Stores the request so the asynchronous answer (rationale dialog, system prompt,
     * onRequestPermissionsResult) can finish it. If WRITE_EXTERNAL_STORAGE is already granted, the
     * sound is set at once: code 1 ringtone, 2 notification, 3 alarm, any other code nothing. The
     * pending pair is then cleared.
     */
    private void requestStoragePermission(int requestCode, int trackType) {
        permissionRequestCode = requestCode;
        pendingTrackType = trackType;
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If permission was previously denied, need to explain again.
                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field, not the parameter, supplies the code. It
                                        // holds the same value unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions( Podcast25967.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackType = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else    // All needed permissions are granted.
        {
            // Set the item now.
            switch( requestCode ) {
                case 1:
                    setAudioAs(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(trackType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackType = -1;
        }
    }

	/**
	 * Binds both services and registers the four receivers. Each step has its own flag or null
	 * check, so a second onStart without onStop does not register twice. Broadcasts are received
	 * only between onStart and onStop; onRestart reads the manager's stored status to catch up on
	 * what was missed.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        // Reread on each start, so a change made in PodcastPreferences applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode( this );

        // Bind to the audio service.
		bindAudioService();

		// Bind to the cache service.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// An explicit component with an action string: the service class is fixed, and the
			// action tells it why it is started.
			Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Install broadcast receiver for cache service events.
		if (audioCacheReceiver == null) {
			// The seven cache actions match the branches of AudioCacheServiceReceiver. An action
			// left out here would never reach that receiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Install broadcast receiver for audio service events.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Install broadcast receiver for set ringtone service events.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Install broadcast receiver for playlist manager events.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the list and cancels the cleanup pass, then unbinds both services, removes the
	 * adapter's cache source and unregisters all four receivers. Views cached in trackTitleView
	 * and seekBar are dropped so they are looked up again, and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the current playlist when the activity stops.
		if (playlistExpandable && !Podcast25967_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel( true );
			cacheCleanupTask = null;
		}

		// Disconnect service connections if required.
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);

			audioServiceBound = false;
			audioBindRequested = false;
		}

		// Cleared before the cache service is unbound, so rows do not query it afterwards.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}

		// Uninstall receiver if specified.
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Uninstall receiver if specified.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Uninstall receiver if specified.
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Uninstall receiver if specified.
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			// Expand or load now?
			PlaylistStatus status = Podcast25967_PlaylistManager.readStatus( this );
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long expansionTime = 86400000L;
				loadPlaylist(expansionTime);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis through
	 * unchanged. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver answers by expanding.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.action.LOAD", null, this, Podcast25967_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25967_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Saves the playlist through the playlist manager.
	 */
	private void savePlaylist( )
	{
		Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.action.SAVE", null, this, Podcast25967_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25967_playlist.json");
		// The list travels through the manager's static current-playlist slot, since the intent
		// carries only the file name. It must be set before startService so the manager finds it.
		Podcast25967_PlaylistManager.setCurrentPlaylist( playlist );
		startService(intent);
	}

	/**
	 * Also called by AudioCacheServiceReceiver after an autoplay start. The guards make repeated
	 * calls do nothing until onStop clears the flags.
	 */
	private void bindAudioService()
	{
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	// Perform cache maintenance to restore correct state for all items.
	private void startCacheCleanup()
	{
		// Called by both service connections and by the cache LOADED broadcast. Each call cancels
		// the previous task and starts a new one, kept in cacheCleanupTask.
		if (cacheCleanupTask != null) {
			// cancel(true) may interrupt the worker thread. The old task then skips onPostExecute,
			// so only the newest pass redraws.
			cacheCleanupTask.cancel( true );
		}
		cacheCleanupTask = new CacheCleanupTask();
		if (cacheCleanupTask != null) {
			// execute uses AsyncTask's serial executor, so the new pass starts only after the
			// cancelled one leaves its loop. Two passes never update records at once.
			cacheCleanupTask.execute(new Void[0]);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
    String[] permissions,
    int[] grantResults)
	{
		// Codes 1 to 3 come from requestStoragePermission. Each sets its sound type for
		// pendingTrackType, but only when a first result exists and is granted; an empty array
		// means the prompt was dismissed.
		switch( requestCode ) {

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Set ringtone
					setAudioAs(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				}

			}
			break;
            case 2:
            {
				// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Set notification sound
					setAudioAs(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }

            }
            break;
            case 3:
            {
				// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Set alarm sound
					setAudioAs(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }

            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

		// The pending pair is cleared for every code, including codes passed to super and denied
		// requests.
		permissionRequestCode = -1;
        pendingTrackType = -1;

    }

	@Override
	protected void onResume( ) {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
	 * Called when the activity is paused.
     */
	@Override
    protected void onPause() {
		super.onPause( );

		// Stores the list position and playback state on each pause, so refreshAdapter can restore
		// the scroll even when the process is later discarded.
		savePlaylistState( );

		retainingInstance = false;
    }

	/**
	 * Prepares the options menu before it is displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// goto_current_track shows only when the service plays this list and the list has a
		// current index. -1 means no current track.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			if (( playlist != null) && (audioService != null))
			{
				boolean mainPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				item.setVisible( mainPlaylist && (pos != -1 ) );
			}
			else
			{
				item.setVisible( false );
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Removes entries that do not apply: share unless shareMenuEnabled (kept as an always-visible
	 * action with an icon), and refresh unless needRefreshAction. The refresh item is kept in
	 * refreshMenuItem so showRefreshProgress can swap it, and a spinner asked for earlier is
	 * applied now. It ends in the base class's three-argument overload.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (!shareMenuEnabled)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			final MenuItem share = menu.findItem(R.id.share);
			if(share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Swaps the refresh action for an indeterminate progress view. If the menu is not built yet,
	 * the request is kept in startProgressWhenReady and applied by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,R.layout.actionbar_indeterminate_progress );
			startProgressWhenReady = false;
		} else { startProgressWhenReady = true; }
	}

	/**
	 * Setting a null action view brings the refresh icon back. Any request still waiting for the
	 * menu is dropped too.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}


	@Override
    protected void onDestroy() {
        super.onDestroy();

		// The details fetch is cancelled so its listener does not post dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

    }

	/**
	 * Play hands this playlist to the service and starts at the list's current index, or 0 without
	 * a list. Prev and next go to the service only while it holds this list; otherwise they move
	 * the list's own cursor and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.NavigationMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no
				// playlist the cycle starts from OFF, so the tap asks for ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
     * Every branch that handles the item sets processed. Only unhandled items reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch ( item.getItemId() )
        {
			case R.id.preferences:
				startActivity( new Intent(this, PodcastPreferences.class) );
                processed = true;
                break;

            // While the service is active, the text is listening_to with the now-playing title,
            // unless that title equals no_track, followed by the current item's URI. For title "Ep
            // 4" and URI "ep4.mp3" that is the filled template, a space, then "ep4.mp3". Otherwise
            // the list's current item is described by buildNowPlayingText, and the activity name
            // is the last fallback.
            case R.id.share: {
                String info = "";

				if ((audioService != null) && (audioService.isActive())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)) {
						// Only show track title if it is not the default.
						if (!title.equals(getString(R.string.no_track))) {
							info = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// Add URL to the end if needed.
						if (info.length() > 0) {
							info = info + " ";
						}
						info = info + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex( ) != -1)) {
					// Build now playing text for current track.
					info = buildNowPlayingText( playlist.getCurrentItem( ) );
				}

				if (info.length() == 0) {
					info = getString( R.string.listening_to,
							ActivityIds.getName(this, themeColor) );
				}
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(share);
				processed = true;
                }
                break;

			case R.id.refresh:
            {
				// The scroll position is stored first, so the rebuilt adapter can return to it
				// after the expanded list arrives.
				savePlaylistState();
                expandPlaylist();
                processed = true;
            }
            break;

            case R.id.stop:
            {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
                processed = true;
            }
            break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
				processed = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
				processed = true;
				break;

			case R.id.repeat_mode_off:
				// Without a playlist the repeat entries stay unprocessed and fall through to
				// super.
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					processed = true;
				}
				break;

            case R.id.goto_current_track:
                processed = true;

                if (( playlist != null) && (audioService != null))
                {
                    // Only give this if the playlist corresponds to the running playlist
                    boolean mainPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (mainPlaylist && (index != -1 ))
                    {
						// Open the episode screen for the current track.
						Intent intent = new Intent( this, Podcast25967_Episode.class );
						// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing episode
						// screen in the task instead of stacking a second one. The playlist
						// travels through the manager's static slot, the same way onItemClick
						// passes it.
						intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
						intent.putExtra( "TRACK_INDEX", index );
						Podcast25967_PlaylistManager.setCurrentPlaylist( playlist );
						startActivity( intent );
                    }
					else	// Error.
					{
						Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
			    }
				else	// Error.
				{
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
            break;

            default:
                break;
        }
		return processed || super.onOptionsItemSelected(item);
    }

	/**
	 * Sets a new repeat mode.
	 *
	 * @param mode The new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev245803.app668938.SoundBoardActivity", MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if (message != null) {
				if ((message != null) && (message.length() > 0)) {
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
	}

	/**
	 * Sets a new playback order. AudioService has no setter for it; the service shares the
	 * playlist object, so setting it on the playlist is enough.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder order, String message)
	{
		// Unlike repeat mode, the order is not written to preferences. A null list makes this do
		// nothing except the toast.
		if (playlist != null) {
			playlist.playbackOrder = order;
		}
		if ((message != null) && (message.length() > 0)) {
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
	 * Returns the playback order.
	 *
	 * @return The playback order.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder( );
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
        }

		return order;
	}

	/**
	 * The keys must match the reads in onCreate. The scroll offset is read from the dialog's
	 * scroll view only while the dialog shows; otherwise the key is absent and onCreate's default
	 * of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keep track of pending track info command.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Keep track of errors reported by server.
		outState.putString("LastBad7Html", lastErrorHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs: id 2 shows track details and id 3 is the progress dialog shown while
	 * details are fetched. Dialog 2 inflates trackInfoView once, and onPrepareDialog fills it
	 * before each show. Closing it by OK or by cancel clears showingTrackInfo, so the saved state
	 * no longer reports it as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2:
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
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// The fetch is aborted. removeDialog(3) discards the dialog, so the next
						// showDialog(3) builds a new one and its prepare step starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each of artist, album, year, shoutcast and description shows its heading, line and text
		// only when its string is non-empty; otherwise all three are GONE. fillTrackInfo always
		// sets artist, album and year to empty, so those rows stay hidden after a fill from there.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the previous scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out. Before
							// layout the scroll view has no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastError(item.uri)) {
						pendingTrackItem = item;
						Loader shoutcastTask = new Loader(new Podcast25967StreamLoadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					Podcast25967InfoCallback listener = new Podcast25967InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The playlist folder prefixes the asset path when set: folder "casts"
							// and URI "a.mp3" open "casts/a.mp3". A null or empty folder opens
							// "a.mp3".
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Podcast25967InfoRunnable(this, item));
							}
						}
					} else {
						HttpInfoTask remoteTask = new HttpInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no item to fetch, the progress dialog is removed and the user told after this
				// prepare call returns.
				handler.post(new Podcast25967ErrorRunnable(this));
			}
		}
	}

	private boolean differsFromLastError(String uri)
	{
		// A null URI yields false. Example: with lastErrorHtml "s1", URI "s1" gives false and URI
		// "s2" gives true.
		return (uri != null) && !uri.equals(lastErrorHtml);
	}

	/**
	 * Clears the task fields at once, then posts the UI work to the main-thread handler, so it
	 * works when called from a task callback. The posted step removes the progress dialog, fills
	 * the fields, resets the scroll offset and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastError(item.uri);
				}
			});
		}
	}

	/**
	 * With real metadata (not StreamInfo.empty()), the title becomes the item title, a blank line,
	 * then the current song. Title "Morning show" with song "Tune" gives "Morning show", two line
	 * breaks, "Tune". The shoutcast text lists status (online when streamStatus is non-zero),
	 * current and unique listeners, peak, maximum and bitrate, one per line.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo metadata)
	{
		if ((metadata != null) && (metadata != StreamInfo.empty())) {
			String newline = System.getProperty("line.separator");
			if (metadata.getCurrentSong().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getCurrentSong();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(newline)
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
	}

	private void setTrackTitle(String text)
	{
		// Stored in statusText before any view exists, so the text survives recreation even when
		// the view is not found.
		statusText = text;
		// The view lookup is cached until onStop or playTrack nulls it, after which it is found
		// again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		// Looked up once and then reused. onStop does not clear this one, unlike trackTitleView
		// and seekBar.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	// Broadcast receiver for cache events.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the action string. Status changes redraw the list, a finished or already
		 * cached download may start autoplay, a deletion toasts when the item is in this list, and
		 * a load of this activity's cache file starts a cleanup pass.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Regenerate the list view so that a new status is shown for the appropriate item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Need to check file to determine whether to autoplay or not.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				// Only a URI found in this list can autoplay, and only when the download was
				// requested with AUTOPLAY, as context group 11 does. The list is handed to the
				// service, PLAY is sent with the item's index, and the service is bound in case it
				// is not yet.
				if ((uri != null) && (uri.length() > 0)) {
					// Only need to auto play if it is in the list (and if autoplay is enabled).
					int index = (playlist != null) ? playlist.indexOfUri(uri) : -1;
					if (index != -1) {
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY",false);
						if (autoplay) {
							// Autoplay file.
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							Intent audioIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, Podcast25967.this, AudioService.class);
							audioIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",index);
							audioIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",2);
							startService(audioIntent);
							bindAudioService();
						}
					}
				}
			} else
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				// Display a message saying that the files were removed.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					int index = (playlist != null) ? playlist.indexOfUri(uri) : -1;
					if (index != -1) {
						Toast.makeText(Podcast25967.this,R.string.downloaded_file_deleted,Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				// Run cache cleanup because this will change the playlist item states.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				// Other activities use their own cache files. Their LOADED broadcasts are ignored
				// so they do not trigger passes here.
				if ((filename != null) && filename.equals("Podcast25967_cache.dat")) {
					startCacheCleanup();

					// Trigger redraw.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				// Toast the error message if it is available.
				String error = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
				if ((error != null) && (error.length() > 0)) {
					Toast.makeText(Podcast25967.this,error,Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Broadcast receiver for audio service events.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Events are handled only while the service holds this activity's list, so another
		 * screen's playback does not move this seek bar or title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only process these events if this activity is connected to the service.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra( "com.mivorio.dev245803.app668938.extra.STATE");
					int type = intent.getIntExtra( "com.mivorio.dev245803.app668938.extra.PLAYER_TYPE",0);

					// Regenerate the list view so that a new status is shown for the appropriate item.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
				if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar is found lazily after onStop nulls it. Its max is reread from
					// the service's duration on each event, so a track change resizes the bar.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						int pos;
						pos = intent.getIntExtra( "com.mivorio.dev245803.app668938.extra.SEEK_POSITION",0);
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
				} else
				if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
					// Set track title to error message if it is available.
					String error = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * True when the service's list isSameAs this activity's, whatever the playback state. A
	 * stopped service holding this list still counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the playing track current.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded( );

				// Sync up the playing track if necessary.
				if (!servicePlaylist.matches(playlist)) {
					// A service list that is a different playlist is left untouched, and nothing
					// is handed over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Look for matching uri.
					int newIndex = servicePlaylist.getCurrentIndex( );
					if ((newIndex == -1) || !AudioItem.areSame( servicePlaylist.getItem( newIndex ), audioService.getCurrentItem( ) )) {
						AudioItem currentItem = audioService.getCurrentItem( );
						if (currentItem != null) {
							// Example: the service plays "e7.mp3", which sits at index 5 in the
							// new list. The object lookup misses, so the URI search finds 5 and
							// the new list's current index becomes 5.
							newIndex = newPlaylist.indexOf( currentItem );
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex( newIndex )) { newPlaylist.setCurrentIndex( newIndex ); }
				}

				newPlaylist.playbackState = audioService.getState( );
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	// Broadcast receiver for playlist manager events.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED adopt the manager's list: repeat resets to OFF, the order carries
		 * over from the old list, it is synced with the service, rebound to the adapter, and the
		 * menu is rebuilt. LOADED saves the list again; EXPANDED and an ERROR with ERROR_EXPANDING
		 * hide the spinner. A status name that is not a PlaylistStatus constant makes valueOf
		 * throw IllegalArgumentException.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;

			Playlist movedPlaylist;

			if ("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, because afterwards isSameAs() would
				// compare against the new list. This is also true when the service has no list at
				// all.
				boolean playing = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				// A new playlist was loaded, need to reassign it to the existing adapter.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackMode = getShuffleMode();

				movedPlaylist = Podcast25967_PlaylistManager.getCurrentPlaylist();
				if (movedPlaylist != null)
				{
					playlist = movedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					// Save playlist again in case repeat mode or playback order changed.
					savePlaylist( );

					// The list is given to the service again when it was playing the old one,
					// which also covers the cases where syncPlaylistWithService returned early.
					if( playing ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist was not loaded, need to expand the playlist to get a new one.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// A new playlist was expanded, need to reassign it to the existing adapter.
				boolean playing
						= (audioService != null) && ((audioService.getPlaylist( ) == null) || (audioService.getPlaylist( ).isSameAs(
						playlist )));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackMode = getShuffleMode();

				movedPlaylist = Podcast25967_PlaylistManager.getCurrentPlaylist();
				if (movedPlaylist != null) {
					playlist = movedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu( );
				}

				// Done with refresh animation.
				hideRefreshProgress();
			} else if ("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra( "com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	// Broadcast receiver for set ringtone service events.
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
	 * Opens the episode screen for a tapped playlist item.
	 *
	 * @param index The index of the item.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast25967_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast25967_PlaylistManager.setCurrentPlaylist( playlist );
			AdManager.launch( this, new AdLauncher( this, intent ) );
		}
	}

	/**
	 * Each entry uses its group id as the action and the playlist index as its item id;
	 * onContextItemSelected decodes both. Remote items not yet downloaded can get download (11,
	 * 12, gated by allowDownload), cancel (13), stream (14), and pause, stop and rewind (16 to
	 * 18). Other items get play (15), controls driven by the list's playbackState, and delete (19)
	 * when downloaded. Without a cache service only share can appear.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem plItem = playlist.getItem(index);

		if( plItem != null )
		{
			menu.setHeaderTitle( plItem.title );
		}
		else
		{
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if( audioCacheService != null ) {
			if ((plItem != null) && plItem.isRemote() && !plItem.isLocalFile() && !audioCacheService.isDownloaded(plItem.uri)) {
				if( allowDownload ) {
					CacheItem.CacheState state;
					// Downloading is offered unless the item is already QUEUED, DOWNLOADING,
					// DOWNLOADED or PLAYING. Download-and-play is also hidden while the item
					// streams.
					boolean canDownload = (audioCacheService != null)
							&& ((state = audioCacheService.getStatus(plItem.uri)) != CacheItem.CacheState.QUEUED)
							&& (state != CacheItem.CacheState.DOWNLOADING)
							&& (state != CacheItem.CacheState.DOWNLOADED)
							&& (state != CacheItem.CacheState.PLAYING);
					if (canDownload) {
						boolean isStreaming = (audioCacheService.getStatus(plItem.uri) == CacheItem.CacheState.STREAMING);
						if (!isStreaming) {
							menu.add( 11, index, 0, R.string.audio_context_menu_download_and_play );
						}

						menu.add( 12, index, 0, R.string.audio_context_menu_download );
					}
				}
				boolean isDownloading = (audioCacheService != null) && (audioCacheService.getStatus(plItem.uri) == CacheItem.CacheState.DOWNLOADING);
				if( isDownloading ) {
					menu.add( 13, index, 0, R.string.audio_context_menu_cancel_download );
				}

				CacheItem.CacheState streamState;
				boolean canStream = (audioCacheService != null)
						&& ((streamState = audioCacheService.getStatus(plItem.uri)) != CacheItem.CacheState.STREAMING)
						&& (streamState != CacheItem.CacheState.DOWNLOADING)
						&& (streamState != CacheItem.CacheState.DOWNLOADED)
						&& (streamState != CacheItem.CacheState.PLAYING);
				if (canStream) {
					menu.add( 14, index, 0, R.string.audio_context_menu_stream );
				}

				boolean activePlaylist = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist()));
				boolean mainPlaylist = activePlaylist && playlist.isCurrent(index);
				// Pause needs the service to be playing this item, and stop needs it playing or
				// paused. Rewind needs a live position above 0, or else a saved cache position
				// above 0.
				if (mainPlaylist && audioService.isPlaying()) {
					menu.add( 16, index, 0, R.string.audio_context_menu_pause );
				}
				if (mainPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add( 17, index, 0, R.string.audio_context_menu_stop );
					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
					}
				} else if (audioCacheService.getSavedPosition(plItem.uri) > 0) {
					menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
				}
			} else {
				// Playback menu item.
				boolean activePlaylist = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist()));
				boolean mainPlaylist = activePlaylist && playlist.isCurrent(index);
				// The list's playbackState is the service's state as copied by
				// syncPlaylistWithService, or a shared object when the list was adopted from the
				// service.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!mainPlaylist || (playbackState != AudioService.PlaybackState.Playing)) {
					menu.add( 15, index, 0, R.string.audio_context_menu_play );
				}
				if (mainPlaylist) {
					if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
						menu.add( 16, index, 0, R.string.audio_context_menu_pause );
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add( 17, index, 0, R.string.audio_context_menu_stop );
					}
					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
					}
				} else if (audioCacheService.getSavedPosition(plItem.uri) > 0) {
					menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
				}
				if (plItem != null) {
					if (audioCacheService.isDownloaded(plItem.uri)) {
						menu.add( 19, index, 0, R.string.audio_context_menu_delete );
					}
				}

			}
		}
		if( shareEnabled )
		{
			menu.add( 4, index, 0, R.string.audio_context_menu_share );
		}
	}

	/**
	 * The group id selects the action and the item id is the playlist index, as set by
	 * onCreateContextMenu. An item id of -1 goes straight to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean processed = false;
		int id = aItem.getItemId();
		if (id != -1) {
			processed = true;

			Intent intent;
				switch (aItem.getGroupId()) {
					// Sound entries first need the system write-settings grant (only asked for on
					// API 23 and later), then storage permission. Either step may finish
					// asynchronously through onActivityResult or onRequestPermissionsResult.
					case 1:
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission(1, id);
							}
							else
							{
								requestWriteSettingsPermission( 1, id );
							}
						}
						break;
					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission( 2, id );
							}
							else
							{
								requestWriteSettingsPermission( 2, id );
							}
						}
						break;
					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission( 3, id );
							}
							else
							{
								requestWriteSettingsPermission( 3, id );
							}
						}
						break;
					case 4:
						if (shareEnabled) {
							intent = null;

							if (playlist != null) {
								AudioItem item = playlist.getItem( id );
								if (item != null) {
									String info = buildNowPlayingText( item );
									if (info.length( ) == 0) {
										info = getString( R.string.listening_to,
												ActivityIds.getName(this, themeColor) );
									}

									intent = new Intent( Intent.ACTION_SEND );
									intent.setType( "text/plain" );
									intent.putExtra( Intent.EXTRA_TEXT, info );
								} else {
									Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show( );
								}
							} else {
								Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
							}

							if (intent != null) {
								startActivity( intent );
							}
						}
						break;
					case 6:
						if (playlist != null) {
							AudioItem item = playlist.getItem( id );
							if (item != null) {
								item.type.isLiveStream( );
								// Showing dialog 3 is enough: onPrepareDialog starts the fetch for
								// pendingTrackItem.
								pendingTrackItem = item;
								showDialog( 3 );
							}
						}
						break;
					// The AUTOPLAY flag makes the cache service's DOWNLOADED broadcast start
					// playback in AudioCacheServiceReceiver. Group 12 sends false, so the file is
					// only stored.
					case 11:	// Menu item play and download
						if (playlist != null) {
							AudioItem item = playlist.getItem( id );
							if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
								if (audioCacheService != null) {
									// Download directly with autostart.
									audioCacheService.download(item.uri, false, true);
								} else {
									// No service bound, send the request by intent.
									Intent downloadIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
							}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem item = playlist.getItem( id );
							if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
								if (audioCacheService != null) {
									// Download directly.
									audioCacheService.download(item.uri, false, false);
								} else {
									// No service bound, send the request by intent.
									Intent downloadIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;
					case 13:
						if ((playlist != null) && (audioCacheService != null)) {
							AudioItem item = playlist.getItem( id );
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
						break;
					case 14:
						// Stream and play both go through playTrack. Whether the item streams or
						// plays from the cache is left to the service.
						playTrack(id);
						break;
					case 15:
						playTrack(id);
						break;
					case 16:
						if ((audioService != null) && (playlist != null)) {
							boolean mainPlaylist = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(id));
							if (mainPlaylist) {
								audioService.playerType = 2;
								audioService.setActive(true);
								intent = new Intent(audioService.getPauseAction(), null, Podcast25967.this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 17:
						if ((audioService != null) && (playlist != null)) {
							boolean mainPlaylist = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(id));
							if (mainPlaylist) {
								audioService.playerType = 2;
								audioService.setActive(true);
								intent = new Intent(audioService.getStopAction(), null, Podcast25967.this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					// For the current item the live player seeks to 0 and the saved position is
					// reset. For any other item only the saved position is reset, so the next
					// playTrack sends no nonzero SEEK_TO. The list is redrawn so rows show the
					// reset.
					case 18:
						if ((audioService != null) && (playlist != null)) {
							boolean changedResumeFlag = false;
							boolean mainPlaylist = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(id));
							if (mainPlaylist) {
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setPosition(playlist.getUri(id), 0);
								}
								changedResumeFlag = true;
							} else if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUri(id), 0);
								changedResumeFlag = true;
							}
							if (changedResumeFlag) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {

							AudioItem item = playlist.getItem( id );
							if (item != null) {
								if (audioCacheService != null) {
									// Removing the cached file later produces a DELETED broadcast,
									// which toasts in AudioCacheServiceReceiver when the item is
									// in this list.
									audioCacheService.deleteCachedFile(item.uri);
								} else {
									// No service bound, send the request by intent.
									Intent deleteIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", item.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
					default:
						processed = super.onContextItemSelected(aItem);
						break;
				}

		} else {
			processed = super.onContextItemSelected(aItem);
		}
		return processed;
	}

	/**
	 * Builds "title (album, year, date) uri" inside the listening_to template, leaving out absent
	 * parts and the brackets when all three are absent. Example: title "Ep 1", album "Talks", no
	 * year or date, URI "ep1.mp3" gives "Ep 1 (Talks) ep1.mp3". Without a title only the URI is
	 * used, and a null item fills the template with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String info = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String year = item.year;
				String date = item.date;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);
				info = title;
				if (hasAlbum || hasYear || hasDate) {
					info = info + " (";
					if (hasAlbum) {
						info = info + album;
						if (hasYear) {
							info = info + ", " + year;
						}
						if (hasDate) {
							// The date string goes through DateParser and is formatted as an
							// abbreviated date with no time, in the device's locale.
							String dateText = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
							info = info + ", " + dateText;
						}
					} else if (hasYear) {
						info = info + year;
						if (hasDate) {
							String dateText = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
							info = info + ", " + dateText;
						}
					} else if (hasDate) {
						String dateText = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						info = info + dateText;
					}
					info = info + ")";
				}
				if (info.length() > 0) {
					info = info + " ";
				}
				info = info + item.uri;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					info = item.uri;
				}
			}
		}
		info = getString(R.string.listening_to, info);
		return info;
	}

	/**
	 * On the first call the adapter is created with this activity as click and context-menu
	 * listener and the row layout. Later calls only swap the list and, when bound, the cache
	 * source. The scroll returns to the "listIndex" preference written by savePlaylistState.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast25967));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheSource(audioCacheService);
					}
				}
			}

			// Restore the list position.
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if (prefs != null) {
				int topIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topIndex);
				}
			}

			if (autoPlayPending && (playlist != null) && (audioService != null)) {
				boolean mainPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A pending autoplay starts track 0 only when the service is stopped, or paused on
				// a different list. The flag is cleared either way so it fires at most once.
				if (audioService.isStopped() || (audioService.isPaused() && !mainPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The list's current index is set first, so the adapter and the service agree on which item is
	 * current. Without an adapter or a service nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int position = audioCacheService.getSavedPosition(item.uri);
				// A saved position of 0 or more is sent as SEEK_TO, so playback resumes where the
				// cache recorded it.
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO",position);
				}
			}
			startService(intent);
			trackTitleView = null;

			// Binding with the play intent itself lets the activity reach the service it just
			// started.
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void savePlaylistState()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible (for instance an empty list), and 0 is stored
			// instead. getPreferences uses a file private to this activity.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) { topIndex = 0; }

			// Need to save the contents for later.
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt( "listIndex", topIndex );
					if( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager's static slot is seeded with a list that holds only the settings; the four
	 * resource ids and the file name travel in the intent. SAVE_AFTER_EXPANDING makes the manager
	 * write the result, and PlaylistManagerReceiver picks it up on PLAYLIST_EXPANDED. The spinner
	 * stays until that broadcast or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25967.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25967_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast25967/podcast_playlist_668938_245803_25967";
		expander.fillMode = Playlist.FillMode.MANUAL;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25967_Episode";
		Podcast25967_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID",R.array.Podcast25967_track_files);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID",R.array.Podcast25967_track_titles);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Podcast25967_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Podcast25967_track_types);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME","Podcast25967_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		showRefreshProgress();
	}

	private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
	          DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument. The cancel
		// listener covers back-press and outside taps, which press neither button.
		new AlertDialog.Builder( this )
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}


	/**
	 * Requires mounted external storage, a valid index and an item that is not a live stream. A
	 * ringtone is refused when TelephonyManager reports PHONE_TYPE_NONE, but notification and
	 * alarm sounds are still allowed; a null TelephonyManager counts as allowed. The item, folder
	 * and type go to SetRingtoneService.
	 */
	private void setAudioAs(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Only if media is mounted.
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
				if (item != null)
				{
					boolean isStreaming = item.type.isLiveStream();

					// Live streams cannot be used as a sound.
					if (!isStreaming)
					{
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
						boolean allowed = !((telephonyManager != null)
								&& (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));

						if (allowed || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
	 * setAudioAs only receives those three, mapped from request codes 1 to 3.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				typeName = getString( R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString( R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime check
	 * is needed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request, then on OK opens the system write-settings screen for this package. The
	 * answer returns to onActivityResult under code 50, which moves on to the storage-permission
	 * step.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackType) {
		permissionRequestCode = requestCode;
		pendingTrackType = trackType;

		String msg = getString(R.string.write_settings_permission_request);

		showPermissionDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse( "package:com.mivorio.dev245803.app668938" ) );
								startActivityForResult( intent, 50);
								// Wait for the result before starting the operation.
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackType = -1;
								break;
						}
					}
				}
			, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackType = -1;
					}
				});
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int font) {
		// -1 is ignored, so an earlier valid swatch is kept.
		if( swatch != -1 ) toolbarSwatch = swatch;
	}

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
}
