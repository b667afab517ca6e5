/*
 * Runs a podcast episode list screen: it shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and reacts to broadcasts from those services and
 * from a playlist manager service. The playlist is either loaded or expanded by the playlist
 * manager, or built from resource arrays in onCreate, and once handed to the audio service the
 * same object is shared by reference. onStart binds both services and registers four receivers,
 * and onStop saves the playlist, cancels the cache sync task, unbinds and unregisters them, so
 * each start is paired with a stop. Player buttons, context menu items and options menu items
 * become intents for the audio, cache or ringtone services. A ringtone request is kept in
 * pendingRequestType and pendingItemIndex while the write-settings and storage permission steps
 * run.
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
 * The activity is its own click listener for the player buttons, and the PlaylistAdapter calls
 * back into onItemClick and onCreateContextMenu with the row index of the item touched.
 */
public class Podcast25965 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{

    /**
     * Static flag shared by every instance; while it is false, onCreateContextMenu leaves out the
     * download-and-play and download-only items (groups 11 and 12) even for remote tracks that are
     * not cached.
     */
    private static boolean downloadOptionsEnabled = false;

    /**
     * -1 means not looked up yet; onCreate fills it from ActivityIds.getIndex, and the share
     * actions pass it to ActivityIds.getName to get the fallback app name when no track text is
     * available.
     */
    int themeIndex = -1;

    private AudioService audioService;
    /**
     * audioServiceBound is set once onServiceConnected runs, audioServiceBinding as soon as
     * bindService is called; startAudioService and playTrackAt check them to avoid binding twice,
     * and onStop unbinds if either is set and then clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;

    /**
     * Same bound and binding pair as for the audio service, used by onStart to bind the cache
     * service once and by onStop to unbind it.
     */
    private boolean cacheServiceBound, cacheServiceBinding;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Root of the inflated track info dialog layout; onPrepareDialog fills its text views and
     * onSaveInstanceState reads the scroll offset from it, so both do nothing until onCreateDialog
     * has created it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the description ScrollView in the track info dialog; saved in the
     * bundle, restored in onCreate, reapplied in onPrepareDialog, and reset to 0 whenever new info
     * is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text the track info dialog shows; they are written by
     * onTrackInfoLoaded, saved in onSaveInstanceState and restored in onCreate so the dialog can
     * be rebuilt after the activity is recreated.
     */
    String trackInfoAlbum;

    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by the view-information context action, read in
     * onPrepareDialog to start the load, cleared when the info arrives or loading is cancelled,
     * and saved as the "GettingTrackInfo" parcelable.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader (Loader, AssetInfoTask or HttpInfoTask); the progress dialog's
     * cancel listener and onDestroy cancel it with interruption and drop the reference.
     */
    Cancelable trackInfoTask;
    /**
     * URL compared by differsFromLastFailed so a live source is not queried again; it is saved and
     * restored under the "LastBad7Html" key, and is read and written with volatile visibility.
     */
    volatile String lastFailedTrackUrl;

    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling it, and
     * restored from the bundle, where onCreate also uses it to choose a max age of 0 for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * playlistExpandable says whether the resource arrays describe a playlist the manager can
     * expand; autoPlayPending is a one-shot flag consumed by the service connection or
     * refreshTrackList to play track 0; retainingInstance is set when a non-configuration instance
     * is retained and cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * The refresh action from the options menu, or null before the menu exists or when refresh is
     * removed; showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * refreshProgressPending records that progress was asked for before refreshMenuItem existed,
     * so onCreateOptionsMenu shows it later; refreshActionNeeded decides whether the refresh item
     * is kept in the menu. Both survive recreation through the bundle.
     */
    private boolean refreshProgressPending, refreshActionNeeded;

    /**
     * The playlist shown in the list; after the audio service connects it may be the very object
     * the service holds, so changes to its current index, order or repeat mode are seen by both.
     */
    private Playlist playlist;

    /**
     * Newest cache sync task; startCacheSyncTask cancels the previous one before replacing it, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSource cacheSource;
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    /**
     * Stored by onToolbarSwatchReady only when the swatch passed in is not -1.
     */
    private int toolbarSwatch;
    /**
     * Last status text shown in the track title view; kept here so onSaveInstanceState can store
     * it even when the view is absent.
     */
    private String statusText;
    /**
     * -1 in either field means no ringtone request is pending. Request types 1, 2 and 3 map to
     * ringtone, notification and alarm, and the same number is used as the permission request
     * code, so onRequestPermissionsResult can tell which sound type to set.
     */
    private int pendingRequestType = -1, pendingItemIndex = -1;
    /**
     * Default play mode read from PodcastPreferences each time the activity starts.
     */
    private PlayMode playbackType = PlayMode.STREAM;
    /**
     * One toast reused for shuffle and repeat messages, so quick repeated taps update the shown
     * text instead of queueing several toasts.
     */
    private Toast statusToast = null;

    /**
     * Static checker shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    protected LinearLayoutManager layoutManager;
    private int lastSeekPosition = -536870913, lastPlaybackPosition = -536870913;
    /**
     * Flags gating the set-as-ringtone, notification and alarm context actions, the share context
     * item (shareEnabled) and the share options menu item (shareMenuEnabled).
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareEnabled = false,
            shareMenuEnabled = false;
    /**
     * Flipped on every run of blinkTimer to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean statusBlinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect it takes the service from the binder's serviceRef and reconciles playlists: an
     * empty service gets this playlist, a service holding the same playlist has its object adopted
     * here, and a service playing some other playlist is left as it is.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist tempPlaylist = audioService.getPlaylist();

                // The service has nothing to play, so it receives this screen's playlist and is
                // marked active with player type 2.
                if ((tempPlaylist == null) || (tempPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    // Adopting the service's own object rather than pushing ours keeps its current
                    // index and playback state, and makes later changes on this screen visible to
                    // the service; the adapter must be pointed at the same object or the rows
                    // would show stale state.
                    if (playlist.isSameAs(tempPlaylist)) {
                        playlist = tempPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                }
                // Started once the service is known, so the sync can compare cached track states
                // with what the player is actually doing.
                startCacheSyncTask();
                // A pending auto-play is carried out here only when a playlist exists; the flag is
                // then cleared so it runs once.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // make sure menu is up to date
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }

    };

    /**
     * On connect it loads the cache file for this playlist, marks the audio service active if it
     * plays the same playlist, gives the adapter the cache source so rows can show download state,
     * and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // This file name is checked again in AudioCacheServiceReceiver, whose LOADED branch
            // restarts the sync only for this exact name.
            cacheService.loadCache("Podcast25965_cache.dat");

            if ((audioService != null) && (playlist != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (playlist.isSameAs(audioPlaylist)) {
                    audioService.setActive(true);
                }
            }

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The adapter loses its cache source on disconnect so it never reads from a service
            // that is gone.
            cacheServiceBound = false;
            cacheSource = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }

    };

    /**
     * Each tick flips currentTimeView between visible and invisible; nothing happens while the
     * view has not been found yet.
     */
    private PeriodicTask blinkTimer = new PeriodicTask(new Runnable()
    {

        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }

    });

    // Updates the SeekBar to show the current play position, and updates the
    // text view next to the seek bar.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the position from the service; -1 means no position, which sets the bar to -1
            // and shows 0:00. It reposts itself every 1000 ms only while the service reports
            // playing, so the loop ends on its own after pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                    else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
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
     * Builds the share text for a track, wrapped in the listening_to string. With a title it gives
     * "title (artist, album, date) uri", leaving out absent parts and the parentheses when all
     * three are absent; without a title it gives just the uri. Example: title "Ep 1", artist
     * "Ann", no album or year, uri "ep1.mp3" gives "Ep 1 (Ann) ep1.mp3".
     */
    private String formatNowPlayingText(AudioItem track)
    {
        String result = "";
        if (track != null) {
            String trackTitle = track.title;
            // An empty or null title falls back to the URI alone; if the URI is empty too, result
            // stays "" but is still passed to listening_to.
            if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                // if the track has no title then fall back on the file name
                trackTitle = track.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    result = track.uri;
                }
            }
            else {
                String artistName = track.artist, albumName = track.album, yearText = track.year;
                boolean hasArtistName = (artistName != null) && (artistName.length() > 0),
                        hasAlbumName = (albumName != null) && (albumName.length() > 0),
                        hasYear = (yearText != null) && (yearText.length() > 0);

                if (hasArtistName || hasAlbumName || hasYear) {
                    result = trackTitle + " (";
                    if (hasArtistName) {
                        result += artistName;
                        if (hasAlbumName) {
                            result += ", " + albumName;
                        }
                        if (hasYear) {
                            // The year text is parsed by DateParser and shown as an abbreviated
                            // date in the device's format, not as the raw string.
                            result += ", " + DateUtils.formatDateTime(this, DateParser.parse(yearText).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbumName) {
                        result += albumName;
                        if (hasYear) {
                            result += ", " + DateUtils.formatDateTime(this, DateParser.parse(yearText).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasYear) {
                            result += DateUtils.formatDateTime(this, DateParser.parse(yearText).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    result += ")";
                }
                else {
                    result = trackTitle;
                }

                // A separating space is added only when something came before, then the URI is
                // appended in every titled case.
                if (result.length() > 0) {
                    result += " ";
                }

                result += track.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Listens for the results of setting a track as a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app668938.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * First stores the request so it survives the permission round trip. Without
     * WRITE_EXTERNAL_STORAGE it either explains first (when the platform says a rationale should
     * be shown) or asks at once, using the request type as request code;
     * onRequestPermissionsResult then finishes the job. With the permission it sets the sound
     * right away and clears the pending pair.
     */
    private void saveWithStoragePermission(int requestType, int itemIndex)
    {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        int hasStoragePermission = ContextCompat
                .checkSelfPermission(Podcast25965.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast25965.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                // OK asks for the permission using the stored type; Cancel, any
                                // other button and backing out all clear the pending pair so a
                                // later result cannot act on a stale row index.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast25965.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Canceled
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast25965.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else {
            // Request types 1, 2 and 3 become the RingtoneManager ringtone, notification and alarm
            // types; any other value does nothing but still clears the pending pair.
            switch (requestType) {
                case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // no request type
                    break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Listens for the playlist manager's load, expand and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's results: LOADED and EXPANDED install the manager's current
         * playlist, NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING stops the
         * refresh progress. SAVED is registered for but not acted on.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds one that matches the old screen playlist, so the service should follow the
                // new one.
                boolean needChange = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // A freshly loaded playlist always starts with repeat off but keeps the playback
                // order this screen had.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast25965_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;

                    // syncServicePlaylist carries the service's current track and state over
                    // before the list is redrawn, so the row showing as current is correct.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Only the loaded branch saves right away; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylistFile();
                    if (needChange) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager could not load the saved file, so the playlist is rebuilt by
                // expansion, which also shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needChange = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaybackOrder();

                Playlist loadedPlaylist = Podcast25965_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    if (needChange) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden whether or not a playlist came back, so the indicator cannot
                // spin forever after an empty result.
                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not a constant of that enum.
                String statusText = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Listens for audio service broadcasts; they are only handled while this
     * activity's playlist is the one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every branch is skipped unless the service's playlist isSameAs this one, so
            // broadcasts about another screen's playback leave this list alone.
            String action = intent.getAction();
            boolean itsOurs = isPlayingThisPlaylist();

            if (itsOurs) {
                if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
                    // A state change can alter which row shows as playing or paused, so every row
                    // is rebound.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar and currentTimeView are looked up again here because onStop sets
                    // seekBar to null. The maximum is reset to the current duration on every
                    // update, so a track change is picked up with the next position.
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(pos));
                        }
                    }
                }
                else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
                    // Service errors replace the status text in the track title view rather than
                    // showing a toast.
                    String text = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setStatusText(text);
                    }
                }
            }
        }
    }

    /**
     * Listens for download and cache state changes of the playlist's tracks.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts are handled for any URL; the URL-based branches only act when the
            // URL is found in the current playlist.
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A state change of any cached item may change a row's icons, so the whole list is
                // rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // ALREADY_IN_CACHE and DOWNLOADED share this logic: find the track by URL and, if
                // the AUTOPLAY extra is true, give the playlist to the service and send a PLAY
                // intent with that index. The intent is started even when the service is not
                // bound, and startAudioService then binds if needed.
                String trackUrl = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(trackUrl);
                    }
                    else {
                        trackIndex = -1;
                    }
                    if (trackIndex != -1) {
                        boolean doPlay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                        if (doPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            Intent audioIntent =
                                    new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
                                            Podcast25965.this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                            startService(audioIntent);
                            startAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // Same handling as ALREADY_IN_CACHE: a finished download with AUTOPLAY set starts
                // playing that track at its index in this playlist.
                String trackUrl = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(trackUrl);
                    }
                    else {
                        trackIndex = -1;
                    }
                    if (trackIndex != -1) {
                        boolean doPlay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                        if (doPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            Intent audioIntent =
                                    new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
                                            Podcast25965.this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                            startService(audioIntent);
                            startAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
                // Deletions of URLs not in this playlist are ignored; a deletion of one of ours
                // shows a long toast.
                String trackUrl = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(trackUrl);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast25965.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the cache file this screen loaded counts; once it is in memory the sync
                // runs again and the rows are redrawn with cached state.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
                if ((filename != null) && filename.equals("Podcast25965_cache.dat")) {
                    startCacheSyncTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a non-empty message are shown as a long toast.
                String msg = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                if ((msg != null) && (msg.length() > 0)) {
                    Toast.makeText(Podcast25965.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * backing out calls cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                       DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * @param trackUrl
     * @return true if the URL is not null and differs from the URL whose track
     *         info most recently failed to load, false otherwise
     */
    private boolean differsFromLastFailed(String trackUrl)
    {
        // A null URL gives false, so a live item without a URL is treated as if it had failed and
        // is not fetched.
        return ((trackUrl != null) && !trackUrl.equals(lastFailedTrackUrl));
    }

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: IDD_TRACK_INFO shows
     * loaded info, IDD_GETTING_TRACK_INFO is the progress dialog whose preparation starts the
     * load.
     */
    public static final int
            IDD_TRACK_INFO = 2,
            IDD_GETTING_TRACK_INFO = 3;

    /**
     * Stores the request, explains why, and on OK opens the system screen for changing system
     * settings for this package; onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST then
     * resumes with the storage permission step. Cancel or backing out clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex)
    {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the settings page for this application
                                // instead of the list of all apps.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev245803.app668938"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Canceled
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Fills the track info fields from the loaded item and stream info and
     * shows the track info dialog.
     *
     * @param item  The track item
     * @param info  The stream info, or StreamInfo.empty() if there is none
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo info)
    {
        // Cleared at once so a later cancel of the progress dialog finds no task; the dialog
        // changes are posted to the handler so they run on the activity's thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(IDD_GETTING_TRACK_INFO);

                    // No info is detected by null or identity with StreamInfo.empty(), so only
                    // that shared instance counts as empty; the title is then the item title and
                    // the stream section is blank.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineEnd = System.getProperty("line.separator");
                        if (info.getCurrentSong().length() > 0) {
                            // With a current song the title becomes item title, two line
                            // separators, then the song, for example "Ep 1", blank line, "Song A".
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getCurrentSong();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline (streamStatus not 0 means online), current
                        // and unique listeners, peak listeners, max listeners and bitrate, joined
                        // with the platform line separator.
                        trackInfoShoutcast =
                                (info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) +
                                        lineEnd +
                                        getString(R.string.metadata_current_listeners, info.currentListeners,
                                                info.uniqueListeners) +
                                        lineEnd +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineEnd +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineEnd +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections; only title, stream status and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item starts at the top of the description; showDialog then runs
                    // onPrepareDialog, which fills the views from these fields.
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(IDD_TRACK_INFO);
                    differsFromLastFailed(item.uri);
                }
            });
        }
    }

    private void trackScrollReset()
    {
        trackInfoScrollY = 0;
    }

    private boolean isCacheFilePresent(String url)
    {
        // True only when the cache service is bound, the URL is non-empty and the file at the
        // service's path for that URL exists; CacheSyncTask calls it from its background thread.
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getFilePath(url)).exists();
    }

    private void setStatusText(String text)
    {
        // The text is stored before the view lookup, so it is kept for the bundle even when the
        // track title view is not in the layout.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Brings the given playlist in line with the playlist of the audio service
     * and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist; a service with no playlist goes
        // straight to setPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // Playlist.ensureLoaded() runs before the comparisons below. If the service holds a
                // different playlist that is not the same as the new one, the method returns here
                // and never calls setPlaylist. Whatever the service is playing is left alone.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the row to mark current. If the service playlist's current item is the
                    // one the service plays, its index is reused; otherwise the service's item is
                    // looked up in the new list by identity and then by URI. Example: service
                    // plays item "b.mp3", now at index 3 in the new list, so index 3 becomes
                    // current.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem
                            .areSame(currentPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())
                            ) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            currentIndex = newPlaylist.indexOf(track);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, is not applied, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so context menus and rows show the right
                // play, pause or stop options.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * From Android 6.0 changing system settings needs a special grant checked by
     * Settings.System.canWrite; on earlier versions the grant came with installation, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    // respond to the player control buttons
    @Override
    public void onClick(View v)
    {
        // Play hands the playlist to the service and sends a play intent; pause and stop are sent
        // only when the service is bound. Prev and next go through the service when it plays this
        // playlist, otherwise they only move the local current index and redraw.
        if (v != null) {
            int id = v.getId();

            // Play starts the playlist's current index, or 0 when there is no playlist, with
            // player type 2.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When another playlist is playing, prev only changes which row is current here
                // and does not touch playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // MANUAL navigation is passed so the playlist knows the move came from the
                        // user, not from a track ending.
                        playlist.advance(Playlist.NavigationMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: sequential becomes shuffle, any other order becomes sequential,
                // and a toast names the new mode.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it starts from OFF, so the first tap selects ONE_TRACK.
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

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryColor)
    {
        // A swatch of -1 means none was found, so the previous value is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative indexes are ignored. The playlist is published through the manager's static
        // current playlist so the episode screen can read it, and the intent goes through
        // AdManager.launch with an AdLauncher instead of startActivity.
        if (itemIndex >= 0) {
            Intent intent = new Intent(this, Podcast25965_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemIndex);
            Podcast25965_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.launch(this, new AdLauncher(this, intent));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex)
    {
        // Menu groups are action codes and item ids are the row index, which onContextItemSelected
        // decodes. Remote, non-local tracks not yet downloaded get download, stream and transport
        // items by cache state; other tracks get play, pause, stop, rewind and delete by playback
        // state.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem track = playlist.getItem(itemIndex);

            if (track != null) {
                menu.setHeaderTitle(track.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This branch covers tracks that would have to come over the network, so the
                // options depend on the cache state of their URL.
                if ((track != null) && track.isRemote() && !track.isLocalFile() &&
                        !cacheService.isDownloaded(track.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState state = cacheService.getStatus(track.uri);
                        // Download items are offered only when the track is not queued,
                        // downloading, downloaded or playing; download-and-play is also left out
                        // while it streams.
                        if ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) &&
                                (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)) {
                            // A streaming track can't be downloaded and played at the same time.
                            if (cacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while this URL is actually downloading.
                    if (cacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = cacheService.getStatus(track.uri);
                    // Stream is offered only when the URL is not already streaming, downloading,
                    // downloaded or playing.
                    if ((streamState != CacheItem.CacheState.STREAMING) &&
                            (streamState != CacheItem.CacheState.DOWNLOADING) &&
                            (streamState != CacheItem.CacheState.DOWNLOADED) &&
                            (streamState != CacheItem.CacheState.PLAYING)) {
                        // It isn't already streaming or downloading
                        menu.add(14, itemIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service holds this playlist and the
                    // row is the playlist's current index.
                    boolean isTheCurrentTrack = (audioService != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);

                    if (isTheCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track playing or paused; rewind also needs a position
                    // above 0. For other rows rewind appears when the cache has a saved position
                    // above 0.
                    if (isTheCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getSavedPosition(track.uri) > 0) {
                        menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isTheCurrentTrack = (audioService != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
                    // For local or downloaded tracks the playlist's playbackState, copied from the
                    // service by syncServicePlaylist, decides the items.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is offered for every row except the current one while it is playing.
                    if (!isTheCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, itemIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isTheCurrentTrack) {
                        if ((playbackState == AudioService.PlaybackState.Playing) ||
                                (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getSavedPosition(track.uri) > 0) {
                        menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache reports the file as downloaded.
                    if ((track != null) && cacheService.isDownloaded(track.uri)) {
                        menu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // After the settings screen returns, the grant is checked again; if granted and a
                // request is pending, it continues with the storage permission step, otherwise the
                // pending pair is dropped.
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                        saveWithStoragePermission(pendingRequestType, pendingItemIndex);
                    }
                }
                else {
                    // still can't write settings
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        int position = item.getItemId();

        // The item id carries the row index, and -1 means no row, so such items go to the
        // superclass.
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Groups 1 to 3 need the write-settings grant first and then storage permission;
                // without the allow flag nothing happens, but the item still counts as handled.
                case 1: // set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;

                case 2: // set as notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;

                case 3: // set as alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;

                // Shares formatNowPlayingText for the chosen row as plain text; the app name is
                // used when that text is empty, and a missing playlist or row shows an error toast
                // instead.
                case 4: // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem nowPlaying = playlist.getItem(position);
                            if (nowPlaying != null) {
                                String nowPlayingText = formatNowPlayingText(nowPlaying);
                                if (nowPlayingText.length() == 0) {
                                    String myApp_Name = ActivityIds.getName(this, themeIndex);
                                    nowPlayingText = getString(R.string.listening_to, myApp_Name);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }

                        }
                        else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                // Only stores the item and shows the progress dialog; onPrepareDialog for
                // IDD_GETTING_TRACK_INFO starts the actual load.
                case 6: // view information
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackInfoItem = track;
                            showDialog(IDD_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                // Live streams and non-remote tracks are skipped. With the cache service bound it
                // is called directly; otherwise the service is started with a DOWNLOAD intent
                // carrying the URL and AUTOPLAY true.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            }
                            else {
                                intent =
                                        new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Same as download-and-play, but the DOWNLOAD intent carries AUTOPLAY false, so
                // the finished download is not played.
                case 12: // download only
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            }
                            else {
                                intent =
                                        new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 13: // cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem downloadingItem = playlist.getItem(position);
                        if (downloadingItem != null) {
                            cacheService.cancelDownload(downloadingItem.uri);
                        }
                    }
                    result = true;
                    break;

                // Stream and play both go through playTrackAt, which also resumes from the cache's
                // saved position.
                case 14:   // stream
                    playTrackAt(position);
                    result = true;
                    break;

                case 15:   // play
                    playTrackAt(position);
                    result = true;
                    break;

                // Pause and stop are sent only when the row is the current track of the playlist
                // the service holds, so they cannot stop another screen's playback.
                case 16:   // pause
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrent(position)
                                    ) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 17:   // stop
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrent(position)
                                    ) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                // For the current track the player seeks to 0 and the saved position is cleared;
                // for any other row only the saved position is cleared. Either way the rows are
                // redrawn so progress markers update.
                case 18:   // rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean isThePlaylistWeAreUsing = playlist.isSameAs(audioService.getPlaylist());
                        boolean isTheCurrentTrack = isThePlaylistWeAreUsing && playlist.isCurrent(position);
                        boolean changed = false;
                        if (isTheCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(position);
                                cacheService.setPosition(url, 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            String url = playlist.getUri(position);
                            cacheService.setPosition(url, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Deletes the cached file directly when the service is bound, otherwise through a
                // DELETE intent with the track URL.
                case 19:   // delete
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                intent =
                                        new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25965_activity_title);

        // The list uses fixed size and a linear layout manager; savePlaylistState and
        // refreshTrackList read and set its scroll position through layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ActivityIds.getIndex(this);
        }

        boolean haveTrackInfo = false;

        // Restores the track info dialog state, status text and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            haveTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending item also counts as having track info, which makes the playlist
            // load below use a max age of 0.
            if (pendingTrackInfoItem != null) {
                haveTrackInfo = true;
            }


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
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // When the manager is idle, the resource arrays decide: an expandable playlist is loaded
        // from its saved file, otherwise a fixed playlist is built here from the arrays.
        if (!Podcast25965_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast25965_track_types, R.array.Podcast25965_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 86400000 ms is 24 hours; the max age drops to 0 when track info state was
                // restored.
                long loadMaxAge = !showingTrackInfo && !haveTrackInfo ? 86400000L : 0L;
                loadPlaylistIfStale(loadMaxAge);
            }
            else {
                // not configured for using an expandable playlist, so fill one
                // statically from the arrays specified in the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast25965/podcast_playlist_668938_245803_25965";
                Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Podcast25965_track_files,
                        R.array.Podcast25965_track_titles, R.array.Podcast25965_track_descriptions,
                        R.array.Podcast25965_track_types);
                configured.fillMode = Playlist.FillMode.MANUAL;
                configured.playbackOrder = getPlaybackOrder();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25965_Episode";
                playlist = configured.build();

                refreshTrackList();
            }
        }
        else {
            // While the manager is busy, the flags are worked out again only on a fresh start,
            // since a restore already set them; progress is shown only during expansion.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast25965_track_types, R.array.Podcast25965_track_files);
            }

            if (Podcast25965_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id) {
            case IDD_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;

            case IDD_GETTING_TRACK_INFO: {
                // The progress dialog spins until the info arrives. Cancelling it stops the
                // running task and removes the dialog so the next showDialog builds a new one;
                // with no task running, cancelling does nothing here.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(IDD_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progress;
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;

        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon only when shareMenuEnabled, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // When refresh is kept, the item is stored and any progress asked for earlier is shown
        // now; otherwise the item is removed and the field set to null so progress calls only set
        // the pending flag.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels an unfinished info load so it does not deliver results to a destroyed activity,
        // and drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                handled = true;
                break;
            }

            // Prefers what the service is playing: listening_to with its now-playing text unless
            // that equals no_track, then the current track URI. Without an active service it uses
            // the playlist's current item; the app name is the last fallback.
            case R.id.share: {
                String nowPlayingText = "";

                if ((audioService != null) && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlayingText = formatNowPlayingText(track);
                }
                if (nowPlayingText.length() == 0) {
                    String myApp_Name = ActivityIds.getName(this, themeIndex);
                    nowPlayingText = getString(R.string.listening_to, myApp_Name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved first, so refreshTrackList can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = true;
                break;

            // Repeat options need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Opens the episode screen for the current track only when the service holds this
                // playlist and it has a current index; otherwise a toast says there is no current
                // track.
                if ((playlist != null) && (audioService != null)) {
                    boolean isThePlaylistWeAreUsing = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isThePlaylistWeAreUsing && (currentIndex != -1)) {
                        Intent intent = new Intent(this, Podcast25965_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast25965_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                handled = false;
                break;

        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position, playback state and current track are saved each time the screen is
        // paused.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the track info view from the fields, each section being shown only when its text
        // is non-empty and hidden with GONE otherwise; an empty title shows track_has_no_title
        // instead.
        if (id == IDD_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling before layout would be clamped to the old
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == IDD_GETTING_TRACK_INFO) {
            // Starts loading info for the item stored when view information was chosen. Live
            // sources use Loader unless their URL failed last time. Local assets use AssetInfoTask
            // and other URLs use HttpInfoTask. Every path removes the progress dialog.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastFailed(item.uri)) {
                        pendingTrackInfoItem = item;
                        Loader loader = new Loader(new Podcast25965StreamLoadListener(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[] { item.uri });
                    }
                    else {
                        onTrackInfoLoaded(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    Podcast25965InfoCallback httpCallback = new Podcast25965InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(httpCallback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset tracks live under the playlist folder when one is set, for
                            // example folder "pod" and URI "ep1.mp3" open "pod/ep1.mp3".
                            String trackUrl = item.uri, folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder)) {
                                trackUrl = folder + "/" + trackUrl;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackUrl) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast25965InfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        HttpInfoTask httpTask = new HttpInfoTask(httpCallback);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[] { item.uri });
                    }

                }
            }
            else {
                // item is null
                if (handler != null) {
                    // Without a pending item, the progress dialog is closed and
                    // unable_to_get_track_info is shown, so the progress dialog does not stay open.
                    handler.post(new Podcast25965ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current-track is visible only when the service holds this playlist and it has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isThePlaylistWeAreUsing = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(isThePlaylistWeAreUsing && (currentIndex != -1));
            }
            else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults)
    {
        // The request code is the stored request type, so 1, 2 and 3 set ringtone, notification
        // and alarm for the pending row on a grant. The pending pair is cleared afterwards in
        // every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED status reloads the file if it is older than 24 hours.
        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Podcast25965_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long loadMaxAge = 86400000L;
                loadPlaylistIfStale(loadMaxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while its info is being fetched, so onCreate can count it
        // as track info being present.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds the audio service, binds the cache service, then registers the cache, audio,
        // ringtone and playlist manager receivers. Each registration is skipped when its field is
        // already set, so a second onStart without onStop does not register twice.
        playbackType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // The binding flag is set before bindService so a second call cannot start another bind
        // while the first is pending.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, Podcast25965.this,
                            AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
            // Each filter also requires the default category, so broadcasts must be sent with
            // CATEGORY_DEFAULT to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist file is saved only for expandable playlists and only when the manager is
        // not already saving or expanding.
        if (playlistExpandable && !Podcast25965_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling the sync task first stops it from using the services while they are unbound
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter loses its cache source before the cache service is unbound, so rows never
        // query a disconnected service.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again lazily on next use, since the layout may be rebuilt
        // before the next start.
        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();

    }

    /**
     * Background pass over the playlist that makes the cache's per-track state agree with storage
     * and the player, and reports whether anything changed so the UI thread can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object,Integer,Object>
    {

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The service is read once into a local so the whole pass sees one value even if the
            // field changes meanwhile.
            final AudioService audioService = Podcast25965.this.audioService;
            boolean changed;

            if ((playlist != null) && (cacheService != null)) {
                // keepStreamedDownloaded comes from CachePreferences.canReadStorage and
                // autoDownloadQueued from canWriteStorage; each pass checks both before deciding.
                boolean keepStreamedDownloaded = CachePreferences.canReadStorage();
                boolean autoDownloadQueued = CachePreferences.canWriteStorage();

                if (audioService != null) {
                    boolean itsOurs = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // current item so no row matches it.
                    AudioItem currentItem = itsOurs ? audioService.getCurrentItem() : AudioItem.empty();

                    changed = false;
                    int n = playlist.size();
                    // The loop checks isCancelled on every step so a newer task or onStop can stop
                    // it between items.
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean itsCurrent = item.isSameAs(currentItem);

                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A cached item marked downloaded loses that mark unless storage
                                // can be read and its file still exists on disk.
                                if (cacheItem.downloaded && !(keepStreamedDownloaded && isCacheFilePresent(url))) {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when storage can be written,
                                // skipping live streams and non-remote tracks.
                                if (autoDownloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Items left in PLAYING or STREAMING that are not the current
                                    // track of the service's playlist are set to STOPPED.
                                    if (!itsOurs || !itsCurrent) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // make sure the cached state tracks the playing
                            // state
                            if (itsOurs && itsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded marks are checked against
                    // storage.
                    changed = false;
                    int n = playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url) && cacheService.getItem(url).downloaded
                                    && !(keepStreamedDownloaded && isCacheFilePresent(url))) {
                                cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when something changed and the task was not cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Every call cancels the previous task before starting a new one, so only the newest, stored
     * in cacheSyncTask, runs. onStop cancels that one.
     */
    private void startCacheSyncTask()
    {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    private void savePlaylistState()
    {
        if (layoutManager != null) {
            // The first fully visible row is stored so refreshTrackList can scroll back to it; -1,
            // meaning no such row, is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are stored alongside it in
                        // this activity's private preferences; commit writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshTrackList()
    {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as context and as its click and
            // context menu callbacks; later calls only swap in the new playlist and cache source.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                Podcast25965.this, Podcast25965.this, Podcast25965.this, playlist, cacheService, R.layout.podcast_list_row_podcast25965)
                );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCacheSource(cacheService);
                    }
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // Scrolls to the row saved by savePlaylistState, or row 0 when none was saved.
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                boolean isThePlaylistWeAreUsing = playlist.isSameAs(audioService.getPlaylist());
                // A pending auto-play starts track 0 only while the service is stopped, or
                // paused on another playlist. Either way the flag is cleared.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThePlaylistWeAreUsing)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the normal refresh icon; the pending flag is
            // cleared so onCreateOptionsMenu does not show progress again.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource
     * arrays and save it afterwards, and shows the refresh progress indicator.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast25965_PlaylistManager.class);
        // A playlist configured like the static one is published as the manager's current playlist
        // before the request, and the manager gets the resource ids of the file, title,
        // description and type arrays plus the JSON file name. The result comes back as
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast25965/podcast_playlist_668938_245803_25965";
        expander.fillMode = Playlist.FillMode.MANUAL;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25965_Episode";
        Podcast25965_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25965_track_files);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25965_track_titles);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25965_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25965_track_types);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25965_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows a progress indicator in place of the refresh action, or remembers
     * to do so once the refresh action exists.
     */
    private void showRefreshProgress()
    {
        // With the refresh item present the spinner replaces it at once; otherwise the pending
        // flag makes onCreateOptionsMenu show it when the menu is built.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    private Playlist.PlaybackOrder getPlaybackOrder()
    {
        Playlist.PlaybackOrder result = null;

        // Order comes from the screen's playlist, else from the service, else SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            }
            else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            }
            else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    private boolean isPlayingThisPlaylist()
    {
        // Despite the name, playback state is not checked: true whenever both exist and the
        // service holds a playlist isSameAs this one, even if stopped.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void loadPlaylistIfStale(long maxAge)
    {
        // Asks the manager to load the saved JSON playlist with the given maximum age in
        // milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.action.LOAD", null,
                this, Podcast25965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25965_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void playTrackAt(int index)
    {
        if (playlist != null) {
            // The current index is set even when nothing is played, so the list still marks the
            // chosen row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        // Plays only when the adapter has an item at the index and the service is bound; the
        // intent carries the index and, when the cache has a saved position of 0 or more, a
        // SEEK_TO so playback resumes there.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int position = cacheService.getSavedPosition(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            trackTitleView = null;

            // The play intent is reused for binding when no binding is active yet.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // The mode goes to the service, the screen's playlist and a shared preferences file under
        // REPEAT_MODE, saved as the enum name.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app668938.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        setRepeatMode(repeatMode);

        // A non-empty message is shown through the reused status toast; a null or empty one
        // changes the mode silently, as the options menu does.
        if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message)
    {
        // The service has no setter; it shares this playlist object and reads its order.
        if (playlist != null) {
            playlist.playbackOrder = order;
        }

        // Shows the message through the same reused toast as setRepeatMode, so the two kinds of
        // notice replace each other.
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void savePlaylistFile()
    {
        // Publishes the current playlist to the manager first, since the SAVE intent carries only
        // the file name.
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.action.SAVE", null,
                this, Podcast25965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25965_playlist.json");
        Podcast25965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackAsSound(int trackIndex, int type)
    {
        // Needs external storage mounted; live streams cannot become a sound, and a ringtone is
        // refused on devices whose TelephonyManager reports no phone type. Otherwise
        // SetRingtoneService receives the track, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone, so only a device that
                        // reports PHONE_TYPE_NONE is refused the ringtone type.
                        boolean phoneMode =
                                (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                        if (phoneMode || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the display name of a ringtone type
     *
     * @param type
     * @return
     */
    private String getSoundTypeName(int type)
    {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types are named; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return result;
    }

    private void startAudioService()
    {
        // Binds with the START action and player type 2 unless bound or already binding; the
        // binding flag is set first so a second call made before the connection arrives is
        // skipped.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

}
