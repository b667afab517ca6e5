/*
 * Lists a podcast playlist in a RecyclerView and drives playback, downloads and per-track actions
 * through a bound AudioService and AudioCacheService. On creation the playlist is either built
 * directly from resource arrays or, when it is expandable, requested from
 * Podcast25968_PlaylistManager, whose broadcasts later install it. onStart binds both services and
 * registers four broadcast receivers, and onStop saves state, unbinds and unregisters them as
 * matching pairs. The service connections, receivers and CacheSyncTask all share the playlist
 * field, and they keep the adapter rows and the cache states in step with what the player is
 * doing. Context menu entries carry the action in their group ID and the track index in their item
 * ID.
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

public class Podcast25968 extends MivorioActivity implements View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Gates the DOWNLOAD_AND_PLAY and DOWNLOAD entries built in onCreateContextMenu; being static,
	 * its value is shared by every instance of this activity.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen of category
	 * "material" can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Action codes used as context menu group IDs; onContextItemSelected switches on them. The
	 * three ringtone codes are also passed as permission request codes and stored in
	 * pendingPermissionGroup, so onRequestPermissionsResult can map a grant back to the right
	 * ringtone type.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIF_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	private static final int SHARE_TRACK = 4;
	private static final int TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int STREAM = 14;
	private static final int PLAY_TRACK = 15;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;
	private static final int REWIND_TRACK = 18;
	private static final int DELETE_TRACK = 19;

	/**
	 * Delay in milliseconds between progressUpdater runs while the player reports that it is
	 * playing.
	 */
	private static final int PROGRESS_UPDATE_FREQ = 1000;

	/**
	 * Managed dialog IDs for showDialog, onCreateDialog and onPrepareDialog; any other ID is
	 * passed to the superclass.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * Together with cacheBindRequested this decides whether onStart binds the cache service and
	 * whether onStop must unbind it; the request flag is set before the connection completes, so a
	 * bind that never connected is still undone.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync is meant to run: every place that starts one cancels the previous task
	 * first, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityIds, and the share actions use it
	 * to name this screen when there is no track text.
	 */
	int colorIndex = -1;
	int trackInfoScrollY;
	/**
	 * Action and track index that are waiting on a permission grant; -1 in both means nothing is
	 * pending, and every outcome resets them to -1.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionCode = -1;
	private View trackInfoView;
	/**
	 * Contents of the DIALOG_TRACK_INFO dialog, written by showTrackInfo and saved in
	 * onSaveInstanceState so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	private int defaultSwatchColor = -536870913;
	private int defaultTextColor = -536870913;
	private int lastColor;
	/**
	 * Item whose info is being fetched; non-null means a DIALOG_GET_TRACK_INFO fetch is under way.
	 * It is saved as a parcelable so a restored activity knows a fetch was pending.
	 */
	AudioItem pendingTrackItem;
	Cancelable trackInfoTask;
	/**
	 * URI of a stream whose info fetch produced bad HTML; isNewBadHtml compares against it so that
	 * stream is not queried again. Declared volatile so a write made on another thread is seen by
	 * the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist has to be built or loaded by Podcast25968_PlaylistManager; it decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0; onCreate resets it to
	 * false.
	 */
	private boolean refreshPending;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and false again by onPause.
	 */
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Records a progress spinner request made before refreshMenuItem existed; onCreateOptionsMenu
	 * shows the spinner once the item is available.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept when the options menu is built.
	 */
	private boolean needRefresh;

	boolean showingTrackInfo;
	/**
	 * Bound and requested flags for the audio service play the same roles as the cache pair;
	 * bindAudioService and playTrack set the request flag, and onStop clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareActionEnabled = false;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource cacheSnapshot;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText;

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the activity, which is the UI thread; showTrackInfo and the info runnables rely on that.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connection to AudioService; on connect it reconciles the service's playlist with this
	 * screen's playlist before starting a cache sync.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef, and audioService can still be
			// null afterwards, which the check below allows for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;

			// Three cases: the service holds a non-empty playlist that isSameAs ours, so its copy
			// with live state is adopted; the service holds nothing or an empty list, so ours is
			// handed over; or it holds a different non-empty list, in which case neither branch
			// runs and the service keeps its own playlist.
			if(playlist != null && audioService != null)
			{
				Playlist loadedPlaylist = audioService.getPlaylist();
				if(loadedPlaylist != null && loadedPlaylist.size() != 0)
				{
					if(playlist.isSameAs(loadedPlaylist))	// service is playing our playlist
					{
						// Keep the service's playlist because it holds the current state.
						playlist = loadedPlaylist;

						audioService.playerType = 2;
						audioService.setActive(true);

						// Update RecyclerView to account for state changes.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(loadedPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// A fresh sync is started now that the player is known, because CacheSyncTask
				// reads audioService to mark the current track as PLAYING, STREAMING or PAUSED.
				if(cacheSyncTask != null)
					cacheSyncTask.cancel(true);
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// A pending refresh waits for the service, so playback of track 0 starts here once
				// it is connected.
				if(refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can recompute the
			// goto_current_track visibility against the newly connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy
			// sets it to null.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it loads the cache file, gives the adapter the
	 * cache source and starts a sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceConnected = true;
			// The cache service later broadcasts LOADED with this same file name, and
			// AudioCacheServiceReceiver then starts another sync, so the name must match the one
			// checked there.
			audioCacheService.loadCache("Podcast25968_cache.dat");

			// Reactivates the player only when it is already playing this playlist.
			if(audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			// Tell the adapter to use this cache
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheSource(audioCacheService);
			}

			// The sync needs audioCacheService, so a task started before the cache connected would
			// have done nothing; a new one replaces it.
			if(cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Cache-derived state is dropped and the adapter stops reading from a cache that is no
			// longer bound.
			cacheServiceConnected = false;
			cacheSnapshot = null;

			// Tell the adapter to stop using this cache
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheSource(null);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25968_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// colorIndex starts at -1, so this lookup runs on each fresh instance.
		if(colorIndex == -1)
		{
			colorIndex = ActivityIds.getIndex(this);
		}

		// Restore our state.
		boolean trackInfoPending;
		// Restores the track info and progress flags; trackInfoPending is true when either a fetch
		// was in flight or the info dialog was open.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingTrackItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setStatusText(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		refreshPending = false;

		// Skipped while the manager is still loading or expanding from an earlier instance,
		// because that work will finish with a broadcast handled by PlaylistManagerReceiver.
		if(!Podcast25968_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine if the playlist needs to be expanded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25968_track_types, R.array.Podcast25968_track_files);

			// For example, with no track info pending the limit is 24*60*60*1000 = 86,400,000 ms,
			// otherwise it is 0; the LOAD request then ends in a PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED broadcast.
			if(playlistExpandable)
			{
				// Without track info to restore, only accept a saved playlist younger than a day.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0;	// timeout = 1 day
				// Keeps the refresh item in the options menu, because only an expandable playlist
				// can be refreshed.
				needRefresh = true;
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist directly from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path and settings are used by expandPlaylist, so both routes describe
				// the same root playlist.
				expander.path = "Podcast25968/podcast_playlist_668938_245803_25968";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Podcast25968_track_files,
						R.array.Podcast25968_track_titles, R.array.Podcast25968_track_descriptions,
						R.array.Podcast25968_track_types);
				// Manual fill, repeat off, and the current shuffle mode, which falls back to
				// SEQUENTIAL when neither a playlist nor a service exists yet.
				loadedExpander.fillMode = Playlist.FillMode.MANUAL;
				loadedExpander.playbackOrder = currentShuffleMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25968_Episode";
				playlist = loadedExpander.build();
				refreshList();
			}
		}
		else	// A previous load or expansion hasn't completed yet; the broadcast receiver will be triggered.
		{
			// Without saved state the flags are recomputed; with saved state the values restored
			// above stand.
			if(savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25968_track_types, R.array.Podcast25968_track_files);
			}

			// If the options menu does not exist yet, showProgress only sets progressPending, and
			// the spinner appears when the menu is built.
			if(Podcast25968_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
		{
			// Only recorded when the window manager returns a display; otherwise the field keeps
			// -1.
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list scroll position and the playlist state while the screen is still laid
		// out; refreshList later scrolls back to that index.
		savePosition();
		configRetained = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the flag again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Handle the result of a request for the WRITE_SETTINGS permission.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if((pendingPermissionGroup != -1) && (pendingPermissionCode != -1))
				{
					handleStoragePermission(pendingPermissionGroup, pendingPermissionCode);
				}
			}
			else
			{
				pendingPermissionGroup = -1;
				pendingPermissionCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys written here must match the ones read back in onCreate; the pending item is
		// written only when a fetch is running.
		if(pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is shown;
		// otherwise the last stored value of trackInfoScrollY is not saved.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The play mode is reread from preferences on every start, and the audio bind runs before
		// the receivers are registered.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();

		// Binding starts the cache service if needed; the connection callback then loads the cache
		// file and starts a sync.
		if(!cacheServiceConnected && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, this,
												AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null so the next onStart registers it again.
		if(audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, audioCacheFilter);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistFilter);
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			// Hands this playlist to the service, then asks it to play the playlist's current
			// index, or index 0 when there is no playlist.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(),
												null, Podcast25968.this,
												audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex(): 0);
					intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
													null, Podcast25968.this,
													audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
											null,
											Podcast25968.this,
											audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the local cursor moves and the rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(),
							null,
							Podcast25968.this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast25968.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null,
							Podcast25968.this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.NavigationMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast25968.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles between the two orders: SEQUENTIAL becomes SHUFFLE and shows
				// audio_shuffle_is_on; any other order becomes SEQUENTIAL and shows
				// audio_shuffle_is_off.
				Playlist.PlaybackOrder order = (currentShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ? Playlist.PlaybackOrder.SHUFFLE : Playlist.PlaybackOrder.SEQUENTIAL;
				int resId = (order == Playlist.PlaybackOrder.SEQUENTIAL) ?
								R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on;
				String msg = getString(resId);
				setPlaybackOrder(order, msg);
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// repeat mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode)
				{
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

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when it came from the manager and the manager is not already
		// saving or expanding it.
		if(playlistExpandable && !Podcast25968_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A pending bind request is also undone, because bindService registers the connection even
		// before it connects.
		if (audioServiceBound || audioBindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}

		// The adapter is detached from the cache before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheSource(null);
		}

		if (cacheServiceConnected || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
		}

		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are looked up again the next time they are needed, and hideProgress clears
		// both the spinner and progressPending.
		trackTitleView = null;
		progressBar = null;
		hideProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch value of -1 is ignored, so lastColor keeps its previous value.
		if(swatchColor != -1)
		{
			lastColor = swatchColor;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops a running track info fetch, so its callbacks get no task or pending item from this
		// instance.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is enabled the share item is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if(shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Only display the refresh menu if the playlist is expandable
		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that refreshMenuItem is
			// set.
			if(progressPending)
				showProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item is visible only when the service is playing this playlist and the playlist
		// has a current index other than -1.
		MenuItem itemGoto = menu.findItem(R.id.goto_current_track);
		if(itemGoto != null)
		{
			int currentIndex = -1;
			boolean thisPlaylist = false;
			if(playlist != null && audioService != null)
			{
				thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
			}
			itemGoto.setVisible(thisPlaylist && (currentIndex != -1));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		int id = item.getItemId();
		if(id == R.id.preferences)
		{
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			result = true;
		}
		else if(id == R.id.shuffle_mode_on)
		{
			setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
			result = true;
		}
		else if(id == R.id.shuffle_mode_off)
		{
			setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
			result = true;
		}
		else if(id == R.id.repeat_mode_off)
		{
			// The three repeat items report as handled only when a playlist exists; otherwise the
			// item is passed to the superclass.
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		}
		else if(id == R.id.repeat_mode_single)
		{
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
		else if(id == R.id.repeat_mode_all)
		{
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
		else if(id == R.id.goto_current_track)
		{
			// Opens the episode screen at the current index after publishing the playlist through
			// Podcast25968_PlaylistManager.setCurrentPlaylist; with no service, another playlist
			// or no current index it shows no_current_track instead.
			if(playlist != null && audioService != null)
			{
				boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if(thisPlaylist && (currentIndex != -1))
				{
					Intent intent = new Intent(this, Podcast25968_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast25968_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(Podcast25968.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast25968.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			result = true;
		}
		else if(id == R.id.share)
		{
			// Share text comes from the active service (listening_to with the now-playing title
			// unless it is the no_track text, then a space and the item uri), else from the
			// playlist's current item, else from this screen's name.
			String nowPlaying = "";
			if(audioService != null && audioService.isActive())
			{
				String trackTitle = audioService.getNowPlayingText();
				if(trackTitle != null && trackTitle.length() > 0)
				{
					if(!trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null)
				{
					if(nowPlaying.length() > 0)
						nowPlaying += " ";

					nowPlaying += audioItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			if(nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to, ActivityIds.getName(this, colorIndex));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			result = true;
		}
		else if(id == R.id.refresh)
		{
			// The refresh runs through expandPlaylist, whose result arrives as a PLAYLIST_EXPANDED
			// broadcast.
			savePosition();	// Save current position so we can restore it after expanding.
			expandPlaylist();
			result = true;
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
										null, Podcast25968.this,
										audioService.getClass()));
			}
			result = true;
		}

		// Items this method does not handle go to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		String category = "material";
		return parentChecker.isReachable(this, category);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset; OK and cancel both clear
				// showingTrackInfo so a restored activity does not reopen it.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
												int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// Cancelling the progress dialog stops the fetch, clears the pending item and removes
			// the dialog, so the next showDialog builds a fresh one.
			case DIALOG_GET_TRACK_INFO:

				// Create a progress dialog and let the user cancel.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;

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

		// Each section (artist, album, year, the trackInfoShoutcast text and description) is shown
		// with its heading and divider only when its string is non-empty, and is hidden entirely
		// otherwise; the title falls back to track_has_no_title.
		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo)
			{
				if(trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					artistText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoAlbum);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					artistText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoYear);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					artistText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoShoutcast);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					artistText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoDescription);
							artistText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog lays out its
							// content; scrolling before layout would have nothing to scroll.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GET_TRACK_INFO)
		{
			// onPrepareDialog runs on every showDialog call, so each
			// showDialog(DIALOG_GET_TRACK_INFO) starts a new fetch for the pending item.
			AudioItem item = pendingTrackItem;	// use local copy for thread safety
			if(item != null)
			{
				// Live streams are queried through a Loader unless their URI equals lastBadHtml,
				// in which case the dialog opens at once with empty stream info.
				if(item.type.isLiveStream())
				{
					// Streams that produced bad HTML before are not queried again.
					if(isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						Podcast25968StreamLoadListener listener = new Podcast25968StreamLoadListener(this, item);
						Loader task = new Loader(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else		// Not a live stream
				{
					pendingTrackItem = item;
					Podcast25968InfoCallback listener = new Podcast25968InfoCallback(this, item);

					// Asset paths are prefixed with the playlist folder: folder "a" and uri
					// "b.mp3" open "a/b.mp3", while a null or empty folder opens "b.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetFileName = item.uri;
							String assetFolderName = (playlist != null) ? playlist.folder : null;
							String fileName =
									((assetFolderName != null) && !"".equals(assetFolderName)) ?
											assetFolderName + "/" + assetFileName : assetFileName;
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						}
						catch (IOException e) {
							// Filename not found in assets.
							e.printStackTrace();
							// When the asset cannot be opened the fetch state is cleared and
							// Podcast25968InfoRunnable is posted in place of the task's callback.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Podcast25968InfoRunnable(this, item));
							}
						}
					} else {
						HttpInfoTask task = new HttpInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item, for example after a cancel, an error runnable is posted
				// instead of starting a fetch.
				if(handler != null)
					handler.post(new Podcast25968ErrorRunnable(this));
			}
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(Podcast25968.this, Podcast25968_PlaylistManager.class);
		intent.setAction("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
						"Podcast25968_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.action.SAVE", null,
									this, Podcast25968_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
						"Podcast25968_playlist.json");
		// The playlist travels through the manager's static setter rather than the intent, so it
		// must be set before the service is started.
		Podcast25968_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showProgress()
	{
		// Without a menu item the request is stored in progressPending and shown later by
		// onCreateOptionsMenu.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void hideProgress()
	{	
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressPending = false;
	}

	// Adopts the new playlist in the audio service, keeping the current track where possible.
	private void syncWithService(Playlist newPlaylist)
	{
		// If the service's list matches ours, only the player state is copied. If it differs and
		// is not isSameAs the new list, the method returns without touching the service. Otherwise
		// the new list's current index is chosen so the service can carry on with the same track.
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				Playlist.ensureLoaded();
				if(!serviceList.matches(playlist))
				{
					if(!serviceList.isSameAs(newPlaylist))
						return;

					// If current item matches try to continue playing new playlist from current index.
					int index = serviceList.getCurrentIndex();
					// The service's index is kept when its item is still the service's current
					// item; otherwise the current item is searched in the new list by item and
					// then by uri. For example, a track at index 3 that the new list holds at 5
					// gives index 5.
					if((index == -1) ||
							!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						// See if item is present and continue from there
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							index = newPlaylist.indexOf(item);
							if(index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copy the player state so the context menu, which reads playlist.playbackState,
				// reflects what the service is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist, in which case the new list is handed
			// over without any state copy.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Installs a playlist produced by the manager service, starts an expansion when no saved copy
	 * could be loaded, and clears the spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because it compares the service
				// against the old list; a service with no playlist also counts.
				boolean wasPlaying = (audioService != null)
											&& ((audioService.getPlaylist() == null)
											|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffleMode = currentShuffleMode();
				Playlist audioPlaylist = Podcast25968_PlaylistManager.getCurrentPlaylist();
				// Repeat is reset to OFF on each installed playlist while the current shuffle mode
				// is carried over.
				if(audioPlaylist != null)
				{
					// Make sure repeat and shuffle modes are applied.
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					syncWithService(playlist);

					refreshList();
					// The loaded list is saved straight away through the manager.
					savePlaylist();		// Save new playlist.

					if(wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the playlist is rebuilt from resources; that ends in
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffleMode = currentShuffleMode();
				Playlist audioPlaylist = Podcast25968_PlaylistManager.getCurrentPlaylist();
				if(audioPlaylist != null) {
					// Make sure repeat and shuffle modes are applied.
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					syncWithService(playlist);

					refreshList();
					if(wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// The spinner is cleared even when the manager handed back no playlist.
				hideProgress();
			}
			else if("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// The STATUS extra holds a PlaylistStatus constant name; Enum.valueOf throws
					// IllegalArgumentException for any other string. Only ERROR_EXPANDING clears
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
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
	 * Receives SetRingtoneService's result broadcasts; onStart registers it and onStop unregisters
	 * it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
    	public void onReceive(Context context, Intent intent)
    	{
			String action = intent.getAction();
			if("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR".equals(action))
			{
			}
    	}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
    	public void onReceive(Context context, Intent intent)
    	{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			if(isPlayingThisPlaylist())
			{
				if("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
					// A state change redraws the rows so each shows the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action))
				{
					// The seekbar's range is taken from the service's duration on each update and
					// its progress from the SEEK_POSITION extra; views are looked up lazily
					// because onStop clears them.
					if(progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
					if(progressBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
						progressBar.setMax(audioService.getDuration());
						progressBar.setProgress(position);
						if(timeCurrentView == null)
							timeCurrentView =
									(TextView) findViewById(R.id.time_current);
						if(timeCurrentView != null)
							timeCurrentView.setText(TimeFormatter.formatMillis(position));
					}
				}
				else if("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action))
				{
					// Player errors replace the status text, which onSaveInstanceState keeps.
					String error = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if(error != null)
						setStatusText(error);
				}
			}
    	}
	}

	/**
	 * Reconciles cache entries with files on disk and with the player off the UI thread.
	 * doInBackground returns a Boolean telling whether any entry changed, and onPostExecute
	 * redraws the rows only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		@Override
	    protected final Object doInBackground(final Object[] params)
	    {
			// The service is copied into a local so a change to the field during the loop cannot
			// switch services part way through.
			final AudioService audioService = Podcast25968.this.audioService;
			int trackCount;
			boolean stateChanged = false;

			if((playlist != null) && (audioCacheService != null))
			{
				boolean cachingEnabled = CachePreferences.canReadStorage();
				boolean downloadsEnabled = CachePreferences.canWriteStorage();

				if(audioService != null)
				{
					boolean playerPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// AudioItem.empty stands in when the player is on another list, so no track of
					// this playlist is treated as current.
					AudioItem nowPlayingTrack = playerPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					trackCount = playlist.size();
					for(int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
					{
						// Drop out of the loop early if the task is cancelled by the UI thread.
						if(isCancelled())
							break;

						AudioItem mediaTrack = playlist.getItem(trackIndex);

						// If a track was deleted out from under us then just skip it.
						if(mediaTrack == null)
							continue;

						String uri = mediaTrack.uri;
						boolean currentTrack = mediaTrack.isSameAs(nowPlayingTrack);
						if(audioCacheService.contains(uri))
						{
							CacheItem item = audioCacheService.getItem(uri);

							// A cached entry is only valid while caching is enabled and its file exists.
							if(item.downloaded && !(cachingEnabled && isFileCached(uri)))
							{
								// For example, an entry marked downloaded whose file was removed,
								// or any downloaded entry while storage cannot be read, is reset
								// to not downloaded.
								audioCacheService.setDownloaded(uri, false);
								stateChanged = true;
							}

							CacheItem.CacheState state = item.state;

							// If downloads are enabled and the file is queued for download then bring it down.
							if(downloadsEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								// Only remote tracks that are not live streams are downloaded from
								// the queue.
								if(mediaTrack.isRemote() && !mediaTrack.type.isLiveStream())
								{
									audioCacheService.download(mediaTrack.uri, false, false);
								}
							}
							else
							{
								// A PLAYING or STREAMING mark left on a track the player is no
								// longer on is reset to STOPPED.
								if(((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& (!playerPlayingThisPlaylist || !currentTrack))
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									stateChanged = true;
								}
							}
						}

						// The current track's mark follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused; a stopped player leaves it unchanged.
						if(playerPlayingThisPlaylist && currentTrack)
						{
							// Sync the states to the currently playing track.
							if(audioService.isPlaying())
							{
								if(audioService.isStreaming())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									stateChanged = true;
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									stateChanged = true;
								}
							}
							else if(audioService.isPaused())
							{
								audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								stateChanged = true;
							}
						}
					}
				}
				else	// The player service is not connected.
				{
					// Without a player only the downloaded flags are checked against the files.
					trackCount = playlist.size();
					for(int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
					{
						// Drop out of the loop early if the task is cancelled by the UI thread.
						if(isCancelled())
							break;

						AudioItem mediaTrack = playlist.getItem(trackIndex);
				
						// If a track was deleted out from under us then just skip it.
						if(mediaTrack == null)
							continue;

						String uri = mediaTrack.uri;
						if(audioCacheService.contains(uri)
								&& audioCacheService.getItem(uri).downloaded
								&& !(cachingEnabled && isFileCached(uri)))
						{
							audioCacheService.setDownloaded(uri, false);
							stateChanged = true;
						}
					}
				}
			}
			else
			{
				if(playlist != null) {
					AudioCacheService cacheService = audioCacheService;
				}
			}

			return new Boolean(stateChanged);
        }

		@Override
        protected final void onPostExecute(final Object result)
        {
			Boolean stateChanged = (Boolean)result;
			// A cancelled task does not redraw, so a newer sync's result is not overtaken.
			if(!isCancelled() && stateChanged.booleanValue() && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
        }

		@Override
	    protected final void onCancelled()
		{
		}
	}

	/**
	 * Reacts to cache service broadcasts: redraws on status changes, plays a finished download
	 * when autoplay was asked, announces deletions, resyncs after this screen's cache file loads,
	 * and shows errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if((uri != null) && (uri.length() > 0))
				{
					// Play the selected audio if it was downloaded.
					int trackIndex = (playlist != null) ? playlist.indexOfUri(uri) : -1;
					// Broadcasts for URIs outside this playlist are ignored.
					if(trackIndex != -1)
					{
						// AUTOPLAY is set to true when DOWNLOAD_AND_PLAY has to start the cache
						// service by intent.
						boolean playWhenDownloaded = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
						if(playWhenDownloaded)
						{
							if(audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							
							// The play request uses the fixed action and the AudioService class,
							// so it works even when audioService is null; bindAudioService then
							// connects to the started service.
							Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, Podcast25968.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							bindAudioService();
						}
					}
				}
			}
			else if("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action))
			{
				// Inform the user that the deleted file is no longer available offline.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if((uri != null) && (uri.length() > 0))
				{
					int trackIndex = (playlist != null) ? playlist.indexOfUri(uri) : -1;
					if(trackIndex != -1)	// same uri found in playlist
						Toast.makeText(Podcast25968.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				if(fileName != null)
				{
					// Only a LOADED broadcast for this screen's cache file starts a new sync.
					if(fileName.equals("Podcast25968_cache.dat"))
					{
						if(cacheSyncTask != null)
							cacheSyncTask.cancel(true);
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
				if(error != null)
				{
					// Null and empty messages produce no toast.
					if(error.length() > 0)
					{
						Toast.makeText(Podcast25968.this, error, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist the manager's recorded status decides: EXPANDED starts a new
		// expansion, SAVED reloads the saved copy with a one-day age limit, and any other status
		// does nothing.
		if(playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Podcast25968_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000;	// timeout = 1 day
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Publishes the root playlist description through the manager's static setter, passes the
	 * resource array IDs as extras, and asks for the result to be saved; the spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.action.EXPAND", null,
									getApplicationContext(),
									Podcast25968_PlaylistManager.class);

		// Describe the root level playlist that is to be expanded.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast25968/podcast_playlist_668938_245803_25968";
		expander.fillMode = Playlist.FillMode.MANUAL;
		expander.playbackOrder = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25968_Episode";
		Podcast25968_PlaylistManager.setCurrentPlaylist(expander.build());

		// Expand the list of files.
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID",
								R.array.Podcast25968_track_files);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID",
								R.array.Podcast25968_track_titles);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								R.array.Podcast25968_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								R.array.Podcast25968_track_types);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
								"Podcast25968_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgress();
	}

	private Playlist.PlaybackOrder currentShuffleMode()
	{
		// The order is taken from the playlist first, then from the service, and SEQUENTIAL is
		// used when neither exists.
		Playlist.PlaybackOrder shuffleMode = null;
		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.playbackOrder;
			else if(audioService != null)
				shuffleMode = audioService.getPlaybackOrder();
			else
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private void refreshList()
	{
		// The adapter is created once with the current cache source; later calls only swap its
		// playlist and, when the cache is bound, its cache source.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, audioCacheService,
						R.layout.podcast_list_row_podcast25968));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheSource(audioCacheService);
					}
				}
			}

			// Scroll back to the last saved list position.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// The index saved by savePosition is used, or 0 when none was saved.
				int index = settings.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh starts track 0 only when the service is stopped or is paused on
			// another playlist, so playback of this playlist is not interrupted.
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean serviceIsStopped = audioService.isStopped();
				boolean startNewPlayback = serviceIsStopped || (!thisPlaylist && audioService.isPaused());

				if (startNewPlayback) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the playlist get no menu at all. Each entry stores the action as its
		// group and the position as its ID, which onContextItemSelected decodes.
		if((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service only the share entry can be offered.
			if(audioCacheService != null)
			{
				// The first branch covers remote items that are not local files and are not
				// downloaded yet; everything else takes the play, stop and delete branch.
				if((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
				{
					if(downloadEnabled)
					{
						String uri = item.uri;
						CacheItem.CacheState downloadState = (audioCacheService != null) ? audioCacheService.getStatus(uri) : null;
						// A download is offered only when the item is not queued, downloading,
						// downloaded or playing, and download-and-play also needs it not to be
						// streaming.
						boolean canOfferDownload = (audioCacheService != null)
								&& (downloadState != CacheItem.CacheState.QUEUED)
								&& (downloadState != CacheItem.CacheState.DOWNLOADING)
								&& (downloadState != CacheItem.CacheState.DOWNLOADED)
								&& (downloadState != CacheItem.CacheState.PLAYING);
						if(canOfferDownload)
						{
							// if not already streaming then offer to download and play
			    		    if(audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
			    		    {
			    		    	menu.add(DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
			    		    }
			    		    
	    		    		menu.add(DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					
					// Cancel is offered only while the file is downloading.
					boolean inProgress = ((audioCacheService != null) 
														&& (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING));
					if(inProgress)
					{
			    		menu.add(CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					String streamUri = item.uri;
					CacheItem.CacheState streamState = (audioCacheService != null) ? audioCacheService.getStatus(streamUri) : null;
					boolean canOfferStream = (audioCacheService != null)
							&& (streamState != CacheItem.CacheState.STREAMING)
							&& (streamState != CacheItem.CacheState.DOWNLOADING)
							&& (streamState != CacheItem.CacheState.DOWNLOADED)
							&& (streamState != CacheItem.CacheState.PLAYING);
					
					if(canOfferStream)	// Offer streaming option unless it's already in use
					{
			    		menu.add(STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
					}

		    		// notPlaying is false only when the service has this playlist and this row is
		    		// its current track.
		    		boolean notPlaying = !(((audioService != null) && playlist.isSameAs(audioService.getPlaylist())
		    				&& playlist.isCurrent(position)));

		    		if(!notPlaying && audioService.isPlaying())
			    		menu.add(PAUSE_TRACK, position, Menu.NONE, R.string.audio_context_menu_pause);

		    		// Stop, and rewind when the position is past 0, need the current track to be
		    		// playing or paused; other rows get rewind only when the cache holds a saved
		    		// position above 0.
		    		if(!notPlaying && (audioService.isPlaying() || audioService.isPaused()))
		    		{
			    		menu.add(STOP_TRACK, position, Menu.NONE, R.string.audio_context_menu_stop);

			    		boolean canOfferRewind = (audioService != null) ? audioService.getPosition() > 0 : false; 
			    		if(canOfferRewind)
			    		{
		    				menu.add(REWIND_TRACK, position, Menu.NONE, R.string.audio_context_menu_rewind);
			    		}
		    		}
		    		else if(audioCacheService.getSavedPosition(item.uri) > 0)	// can rewind a partially played file
		    		{
	    				menu.add(REWIND_TRACK, position, Menu.NONE, R.string.audio_context_menu_rewind);
		    		}
				}
				else
				{
		    		boolean notPlaying = !(((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)));
		    		// The state is read from playlist.playbackState, which syncWithService copies
		    		// from the service.
		    		AudioService.PlaybackState playerState = playlist.playbackState;

		    		// Play is offered on every row except the current one while it is Playing.
		    		if(notPlaying || (playerState != AudioService.PlaybackState.Playing))
		    		{
			    		menu.add(PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
		    		}

		    		if(!notPlaying)
		    		{
			    		// Pause is offered while Playing or Preparing, and stop in any state other
			    		// than Stopped.
			    		if(playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
				    		menu.add(PAUSE_TRACK, position, Menu.NONE, R.string.audio_context_menu_pause);

				    	if(playerState != AudioService.PlaybackState.Stopped)
				    		menu.add(STOP_TRACK, position, Menu.NONE, R.string.audio_context_menu_stop);

			    		boolean canOfferRewind = (audioService != null) ? audioService.getPosition() > 0 : false; 
			    		if(canOfferRewind)
			    		{
			    			menu.add(REWIND_TRACK, position, Menu.NONE, R.string.audio_context_menu_rewind);
			    		}
		    		}
		    		else if(audioCacheService.getSavedPosition(item.uri) > 0)	// can rewind a partially played file
		    		{
	    				menu.add(REWIND_TRACK, position, Menu.NONE, R.string.audio_context_menu_rewind);
		    		}

		    		// Delete is offered only for files the cache reports as downloaded.
		    		if((item != null) && audioCacheService.isDownloaded(item.uri))
		    		{
		    			menu.add(DELETE_TRACK, position, Menu.NONE, R.string.audio_context_menu_delete);
		    		}
				}
			}

    		if(shareEnabled)
			{
    			menu.add(SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds "title (album, artist, date) uri" from the parts present and wraps it in
	 * listening_to. For example, title T with album A and no artist or date gives "T (A) "
	 * followed by the uri; without a title only the uri is used.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if(item != null)
		{
			String trackTitle = item.title;
			if(trackTitle != null && trackTitle.length() > 0)
			{
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.date;
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

				if(hasAlbum || hasArtist || hasYear)
				{
					trackTitle += " (";
					if(hasAlbum)
					{
						trackTitle += trackAlbum;
						if (hasArtist)
							trackTitle += ", " + trackArtist;
						if (hasYear)
							trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					else	// no album
					{
						if(hasArtist)
						{
							trackTitle += trackArtist;
							if(hasYear)
								trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
											  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
						else // no album or artist but has year
						{
							if(hasYear)
								trackTitle += DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
											  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					trackTitle += ")";
				}
				// The title is never empty at this point, so a single space separates it from the
				// uri.
				nowPlaying = ((trackTitle.length() > 0)
						   ? (trackTitle + " ") : trackTitle) + item.uri;
			}
			else
			{
				String url = item.uri;
				if(url != null && url.length() > 0)
					nowPlaying = item.uri;
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative positions are ignored; the playlist is published through the manager before the
		// episode screen is launched via AdManager.
		if(trackIndex >= 0)
		{
			Intent intent = new Intent(Podcast25968.this, Podcast25968_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast25968_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.launch(this, new AdLauncher(this, intent));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		int index = item.getItemId();	// the track index is stored as the item ID
		if(index != -1)
		{
			switch(item.getGroupId())	// the action is stored as the group ID
			{
				case SET_RINGTONE:
					// The three ringtone actions need two grants in turn: write settings first,
					// then storage through handleStoragePermission.
					if(ringtoneMenuEnabled) {
						if(canWriteSettings()) {
							handleStoragePermission(SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(SET_RINGTONE, index);
						}
					}
					break;
			
				case SET_NOTIF_SOUND:
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							handleStoragePermission(SET_NOTIF_SOUND, index);
						} else {
							requestWriteSettingsPermission(SET_NOTIF_SOUND, index);
						}
					}
					break;
			
				case SET_ALARM_SOUND:
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							handleStoragePermission(SET_ALARM_SOUND, index);
						} else {
							requestWriteSettingsPermission(SET_ALARM_SOUND, index);
						}
					}
					break;

				case SHARE_TRACK:
					if(shareEnabled)
					{
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								String nowPlaying = buildNowPlayingText(audioItem);
								if(nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to,
												ActivityIds.getName(this, colorIndex));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(Podcast25968.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Podcast25968.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null)
							startActivity(intent);
					}
					break;

				// The pending item is set before showDialog, because onPrepareDialog reads it to
				// start the fetch.
				case TRACK_INFO:
					if(playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if(trackItem != null)
						{
							trackItem.type.isLiveStream();
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
					
				// Downloads go straight to the bound cache service, or by intent with AUTOPLAY
				// true when it is not bound; live streams and local items are skipped.
				case DOWNLOAD_AND_PLAY:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if((audioItem != null) 
									&& audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
																			getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					break;
				
				case DOWNLOAD:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if((audioItem != null) 
									&& audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
																		getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD:
					if((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;

				// Streaming and playing both go through playTrack.
				case STREAM:
					playTrack(index);
					break;
				
				case PLAY_TRACK:
					playTrack(index);
					break;
					
				// Pause and stop act only on the current track of the playlist the service is
				// playing.
				case PAUSE_TRACK:
					if((audioService != null) && (playlist != null)
									&& playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrent(index))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(),
										null,
										Podcast25968.this,
										audioService.getClass()));
					}
					break;
				
				case STOP_TRACK:
					if((audioService != null) && (playlist != null)
									&& playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrent(index))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(),
										null,
										Podcast25968.this,
										audioService.getClass()));
					}
					break;
				
				case REWIND_TRACK:
					if((audioService != null)
							&& (playlist != null))
					{
						boolean rewound = false;

						// The current track is sought to 0 and its saved position cleared; for any
						// other track only the saved position is cleared, which needs the cache
						// service.
						if((playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrent(index)))
						{
							audioService.playerType = 2;
						    audioService.setActive(true);
							audioService.seekTo(0);
							if(audioCacheService != null)
								audioCacheService.setPosition(playlist.getUri(index), 0);
							rewound = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUri(index), 0);
							rewound = true;
						}

						if(rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case DELETE_TRACK:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Unknown groups go to the superclass; handled groups return true.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The playlist's current index is set before anything else, even when the service is not
	 * connected and nothing is played.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem audioItem = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null)
			audioItem = adapter.getItem(index);

		if(audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(),
												null, Podcast25968.this,
												audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
			// The track resumes from the position the cache saved for its uri whenever that
			// position is 0 or more.
			if(audioCacheService != null)
			{
				// Resume from the position saved for this track, if any.
				String uri = audioItem.uri;
				int savedPosition = audioCacheService.getSavedPosition(uri);
				if(savedPosition >= 0)
					intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", savedPosition);
			}
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected then reconciles the playlists.
			if(!audioServiceBound)
			{
				audioBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Records the pending action, then either asks for storage access or, when already granted,
	 * sets the sound at once and clears the pending values. The action code doubles as the request
	 * code, so onRequestPermissionsResult can tell the ringtone types apart.
	 */
	private void handleStoragePermission(int group, int index) {
		pendingPermissionGroup = group;
		pendingPermissionCode = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user confirms the
			// dialog; declining or cancelling drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast25968.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionGroup);
										break;

									default:
										pendingPermissionGroup = -1;
										pendingPermissionCode = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionCode = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
			}
		} else {
			switch (group) {
				case SET_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIF_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Reset action code.
			pendingPermissionGroup = -1;
			pendingPermissionCode = -1;
		}
	}

	private void setAsRingtone(int index, int type)
	{
		boolean hasStorage = false;

		// The sound can be set only when external storage is mounted, the index is valid and the
		// item is not a live stream; each failure shows its own toast.
		String storageState = Environment.getExternalStorageState(); 
		hasStorage = Environment.MEDIA_MOUNTED.equals(storageState);
		
		String msgToUser = null;

		if(hasStorage)
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						msgToUser = getString(R.string.unable_to_set_live_stream,
											ringtoneTypeName(type));
						Toast.makeText(this, msgToUser, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean phoneSupport = true;
						TelephonyManager mgr =
							(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if(mgr != null)
							phoneSupport = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

						// A device without a phone radio can still set notification and alarm
						// sounds but not a ringtone; SetRingtoneService reports the outcome by
						// broadcast.
						if(phoneSupport || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(Podcast25968.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					msgToUser = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Podcast25968.this, msgToUser, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				msgToUser = getString(R.string.error_no_playlist);
				Toast.makeText(Podcast25968.this, msgToUser, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			msgToUser = getString(R.string.unable_to_set_no_external_storage,
								ringtoneTypeName(type));
			Toast.makeText(Podcast25968.this, msgToUser, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types handled here; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String typeName = null;
		switch(type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}

	/**
	 * Stores the pending action, then asks the user before opening the system page for this
	 * package; the result comes back to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int group, int code)
	{
		pendingPermissionGroup = group;
		pendingPermissionCode = code;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Open the system settings page for managing write settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev245803.app668938"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:	// drop through
					default:
						pendingPermissionGroup = -1;
						pendingPermissionCode = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionGroup = -1;
				pendingPermissionCode = -1;
			}
		});
	}

	// Writing system settings needs an explicit grant from API 23 on.
	private boolean canWriteSettings()
	{
		// Below API 23 the check is skipped and the result is true.
		boolean result = true;
		if(Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		return result;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Callback received when a permissions request was answered.
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the action group, and pendingPermissionCode holds the track index
		// stored when the request was made.
		switch(requestCode)
		{
			case SET_RINGTONE:
				if((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIF_SOUND:
				if((grantResults.length > 0) 
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_SOUND:
				if((grantResults.length > 0) 
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;

		    default:
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    	break;
		}

		// Reset so an old request is no longer used.
		pendingPermissionGroup = -1;
		pendingPermissionCode = -1;
	}

	private void savePosition()
	{
		// The first fully visible row is stored, or 0 when none is fully visible, together with
		// the playlist's state name and current index; commit writes synchronously before
		// returning.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the service's playlist isSameAs this one.
		return (audioService != null)
					&& (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist());
	}

	// A cached file counts only if it exists in the device cache.
	private boolean isFileCached(String uri)
	{
		// The checks short-circuit, so getFilePath is never asked about a null or empty uri.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	private boolean isNewBadHtml(String url)
	{
		// A null URL returns false; otherwise any URL that differs from lastBadHtml counts as new,
		// for example any URL while lastBadHtml is still null.
		boolean isNew = false;
		if(url != null)
		{
			isNew = !url.equals(lastBadHtml);
		}
		return isNew;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode is applied to the service and the playlist, then stored by name under
		// REPEAT_MODE in a shared preferences file that outlives this screen.
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app668938.SoundBoardActivity",
										Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			// One toast is reused, so rapid taps replace its text rather than stacking several
			// toasts.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// AudioService has no setter for the order; it shares this playlist object.
	private void setPlaybackOrder(Playlist.PlaybackOrder order, String message)
	{
		// Only the in-memory playlist changes; the order is not saved to preferences.
		if(playlist != null)
			playlist.playbackOrder = order;

		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	void showTrackInfo(AudioItem item, StreamInfo info)
	{
		// The fetch state is cleared straight away, and the dialog work is posted to the handler
		// so views are touched on the UI thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Fill in the track info for the dialog
					removeDialog(DIALOG_GET_TRACK_INFO);
					// With stream info, a non-empty current song is appended after two line
					// separators, for example title, blank line, then the song; without it the
					// title is used alone and the stream text is left empty.
					if((info != null) && (info != StreamInfo.empty()))
					{
						String delim = System.getProperty("line.separator");
						if(info.getCurrentSong().length() > 0)
						{
							trackInfoTitle = item.title + delim + delim + info.getCurrentSong();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Builds five lines: online or offline by streamStatus, current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = ((info.streamStatus != 0)
											? getString(R.string.metadata_status_online)
											: getString(R.string.metadata_status_offline))
								+ delim
								+ getString(R.string.metadata_current_listeners,
											info.currentListeners, info.uniqueListeners)
								+ delim
								+ getString(R.string.metadata_peak_listeners,
											info.peakListeners)
								+ delim
								+ getString(R.string.metadata_max_listeners,
											info.maxListeners)
								+ delim
								+ getString(R.string.metadata_bitrate,
											info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Fields the stream info does not supply are blanked, and the scroll offset
					// resets so the new dialog opens at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setStatusText(String message)
	{
		// The text is kept in statusText so onSaveInstanceState can restore it; the view is looked
		// up lazily because onStop clears it.
		statusText = message;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Updates the seekbar and time label from the service and reposts itself every
			// PROGRESS_UPDATE_FREQ ms while the service is playing; once it stops playing no
			// repost is made.
			if(audioService != null)
			{
				if(progressBar != null)
				{
					int accumulatedPosition = audioService.getPosition();
					// A position of -1 puts -1 on the seekbar and shows "0:00".
					if(accumulatedPosition != -1)
					{
						progressBar.setProgress(accumulatedPosition);
						if(timeCurrentView == null)
							timeCurrentView =
									(TextView) findViewById(R.id.time_current);
						if(timeCurrentView != null)
							timeCurrentView.setText(TimeFormatter.formatMillis(accumulatedPosition));
					}
					else
					{
						progressBar.setProgress(accumulatedPosition);
						if(timeCurrentView == null)
							timeCurrentView =
									(TextView) findViewById(R.id.time_current);
						if(timeCurrentView != null)
							timeCurrentView.setText("0:00");
					}

					if(audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, PROGRESS_UPDATE_FREQ);	
					}
				}
			}
		}
	};

	/**
	 * Each run flips the time label between visible and invisible, using blinkVisible to remember
	 * which comes next.
	 */
	private PeriodicTask blinkTask = new PeriodicTask(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentView != null)
			{
				if(blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	private void bindAudioService()
	{
		// The two flags make repeated calls from onStart and the download receiver bind only once
		// until onStop clears them.
		if(!audioServiceBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, this,
												AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
}
