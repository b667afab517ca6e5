/*
 * Shows a podcast's episodes in a RecyclerView and lets the user play, download, share or set them
 * as ringtones by driving two bound services: AudioService for playback and AudioCacheService for
 * downloads and saved positions. onStart binds both services and registers four broadcast
 * receivers, and onStop undoes all of it, so every service or receiver reference is valid only
 * between those two calls. The `playlist` field is the shared state: it is handed to the audio
 * service and the adapter, and it is replaced when the playlist-manager service broadcasts a
 * loaded or expanded list. After either service connects, and after the cache file loads, a
 * CacheRefreshTask reconciles each row's cache state with what is playing. Context-menu entries
 * carry the action in the group ID and the track index in the item ID.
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
 * Activity that is also the click, row-click and row-context-menu listener for its own
 * PlaylistAdapter, so every row action ends up in a method of this class.
 */
public class Podcast25963 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static helper that isParentReachable asks whether a parent screen can be reached; it is
     * shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected; together with
     * audioBindRequested it decides whether onStop must call unbindService.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before each bindService call so that a second onStart or playTrackAt does not bind again
     * while the first bind is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean audioBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Cache-service counterparts of the audio bind flags, set and cleared at the same points in
     * onStart, the connection callbacks and onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Request to start track 0 as soon as both the playlist and the audio service are available;
     * onCreate resets it to false, and onServiceConnected or refreshList consume it and set it
     * back to false.
     */
    private boolean autoPlayPending;
    /**
     * The one playlist instance shared with the adapter and, once handed over, with the audio
     * service, so changes to its current index or playback order made here are seen by both.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int savedIndex = -536870913;
    private int savedOffset = -536870913;
    private boolean blinkOn = false;
    // Toggles the visibility of the current time view
    private PeriodicTask blinkRunner = new PeriodicTask(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily and cleared when the layout goes away, so the
            // toggle does nothing until it has been found.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }
    });
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, that is, only while
     * the activity is being torn down for a configuration change.
     */
    private boolean retainingInstance;
    private TextView trackTitleView;
    /**
     * A single reused toast: repeat and shuffle feedback replaces the text of the visible toast
     * rather than queuing a new one for each tap.
     */
    private Toast toast = null;
    /**
     * Remembers that the refresh spinner was requested while the options menu did not yet exist;
     * onCreateOptionsMenu shows the spinner once refreshItem is set, and the flag survives
     * rotation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource track list must be expanded by the playlist-manager service rather
     * than built directly; it decides whether onStop saves the list and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; it is set together with playlistExpandable
     * in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * Live refresh menu item while the menu exists, otherwise null; showRefreshProgress and
     * hideRefreshProgress only change its action view when it is non-null.
     */
    private MenuItem refreshItem;
    private int toolbarColor;
    /**
     * Together with the next three flags, these gate the ringtone, notification, alarm and share
     * actions of the context menu; an action whose flag is false is still reported as handled but
     * does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Static, so it is shared by every instance; onCreateContextMenu offers the download entries
     * for a remote, not yet downloaded track only when it is true.
     */
    private static boolean downloadOptionsEnabled = false;
    /**
     * Controls whether the toolbar's share item is kept and pinned as an icon or removed from the
     * options menu.
     */
    private boolean shareOptionEnabled = false;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIds.getIndex, and share actions
     * pass it to ActivityIds.getName for the fallback text.
     */
    private int accentColor = -1;
    /**
     * Permission request in flight: the type (1 ringtone, 2 notification, 3 alarm) and the track
     * index are kept here across the asynchronous permission dialog or settings screen; -1 in
     * either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    // TrackInfo dialog
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only while the progress dialog is up, and it is
     * saved as a Parcelable so a rotation can resume the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, which the progress dialog's cancel listener and onDestroy cancel.
     */
    Cancelable trackInfoTask;
    /**
     * Volatile so a value written on one thread is seen by the UI thread; differsFromLastHtml
     * compares item URLs against it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private CacheSource cacheStatusSource;
    /**
     * Last text shown in the track title view via setStatusText, kept so it can be saved and shown
     * again after recreation.
     */
    private String statusText;

    /**
     * Built on the thread that creates the activity, so the runnables posted to it by
     * showTrackInfo and the info-fetch error paths run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Connection for AudioService; onStart and playTrackAt bind with it and onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder and the service instance taken from its
            // serviceRef; the cast requires AudioService to return that binder type.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            audioServiceBound = true;
            // Adoption rule: a service with no or an empty playlist gets this screen's list; a
            // service already holding an equal list is adopted instead, so the screen and service
            // share one instance; a service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service's own instance replaces the field and the adapter's list, so
                    // current index and playback state shown in the rows are the service's.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Any previous refresh is cancelled first so only one CacheRefreshTask walks the
                // playlist at a time.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // A pending auto-play can only be honoured here, once the service exists, because
                // playTrackAt needs it.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The options menu is rebuilt because the visibility of the go-to-current-track item
            // depends on audioService.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy sets it
            // to null.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // Loads this screen's own cache file; the service's LOADED broadcast for this file
            // name triggers another refresh in AudioCacheServiceReceiver.
            cacheService.loadCache("Podcast25963_cache.dat");
            // The audio service is marked active only when it plays the same list as this screen.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Gives the adapter the cache so each row can show its download or playback state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The adapter's cache source is removed as well, so rows stop reading a service that
            // is gone.
            cacheStatusSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Receives results from the playlist-manager service: a loaded or expanded list replaces
     * `playlist`, a list that could not be loaded is expanded from resources, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no list or plays the list about to be replaced,
                // meaning the new list must be handed to the service so playback stays with this
                // screen.
                boolean wasPlayingLoadedPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        wasPlayingLoadedPlaylist = true;
                    }
                }
                // Repeat is reset to OFF, while the playback order is read before the field is
                // replaced, because currentShuffleMode reads the old `playlist`.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playOrder = currentShuffleMode();
                Playlist loadedPlaylist = Podcast25963_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    // Carries the service's current track over to the new list before the adapter
                    // is refreshed and the list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasPlayingLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved list could not be loaded, so the list is rebuilt from the resource
                // arrays by the manager, which will broadcast PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as for a loaded list, except that the list is not saved again
                // here, since expandPlaylist already asked the manager to save after expanding;
                // the spinner is hidden at the end.
                boolean wasPlayingLoadedPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        wasPlayingLoadedPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playOrder = currentShuffleMode();
                Playlist expandedPlaylist = Podcast25963_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlayingLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that has no constant. Only ERROR_EXPANDING
                // is acted on, by hiding the refresh spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Receives cache-service events: status changes redraw the rows, a finished or already-cached
     * download may start playback, and the load of this screen's cache file restarts the refresh
     * task.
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
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The URI identifies the track; a URI not found in this playlist, or an event
                // without AUTOPLAY, changes nothing. For example, a download of the URI at index 3
                // with AUTOPLAY true sends PLAY with TRACK_INDEX 3 and PLAYER_TYPE 2.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(uri);
                    }
                    if (index != -1) {
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // When the service is bound, it is given this list and made active
                            // first, so the index in the PLAY intent refers to this list.
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            Intent serviceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
                                    Podcast25963.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                            startService(serviceIntent);
                            // The PLAY intent starts the service even when it is unbound;
                            // startAudioService then binds if no bind exists or is pending.
                            Podcast25963.this.startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                // The deletion toast appears only for files that belong to this playlist.
                if (uri != null && uri.length() > 0
                        && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast25963.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
                if (filename != null) {
                    // Other screens use other cache file names, so their LOADED events are ignored
                    // here.
                    if (filename.equals("Podcast25963_cache.dat")) {
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheRefreshTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
                // No action

            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast25963.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The audio service is shared, so every event is ignored unless the service is playing
            // this screen's playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
                    // The state and player type are read but not used; any state change simply
                    // redraws every row.
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
                    // Move seek bar and update timer
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
                        // The maximum is reset from the service's duration on every event, so the
                        // bar follows a track change; position and duration share the service's
                        // units, which TimeFormatter.formatMillis treats as milliseconds.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatMillis(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(time);
                        }
                    }
                } else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
                    // A playback error replaces the track title text and is remembered in
                    // statusText.
                    String error = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text "title (artist, album, date) uri", skipping absent parts, and wraps it
     * in the listening_to string. For example, title "Intro", artist "Host", album "Season" and no
     * date give "Intro (Host, Season) uri"; an item without a title gives just its URI.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasMore = hasArtist || hasAlbum || hasYear;
                String track = name;
                if (hasMore) {
                    String details = " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            // The stored date string is parsed by DateParser and formatted as an
                            // abbreviated date in the device's locale.
                            details = details + ", " + DateUtils.formatDateTime(Podcast25963.this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + DateUtils.formatDateTime(Podcast25963.this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        details = details + DateUtils.formatDateTime(Podcast25963.this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    details = details + ")";
                    track = track + details;
                }
                if (track.length() > 0) {
                    track = track + " ";
                }
                track = track + item.uri;

                result = track;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The result is always wrapped, even when it is empty, for example for a null item.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Sets a track as ringtone (type 1), notification sound (2) or alarm (3) once external-storage
     * write permission is held. Without permission it either shows a rationale dialog first or
     * asks directly; the type is the request code, so onRequestPermissionsResult knows what to do
     * when the answer comes back.
     */
    private void saveWithPermission(int type, int playlistIndex) {
        pendingPermissionType = type;
        pendingPermissionItem = playlistIndex;
        boolean hasPermission = false;
        String neededPermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, neededPermission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast25963.this,
                    neededPermission)) {
                // Shown when the user has already refused once; the OK button asks again, while
                // Cancel or dismissing clears the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast25963.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Podcast25963.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            hasPermission = true;
        }
        // Acts only when permission is already granted; otherwise the work waits for
        // onRequestPermissionsResult, which clears the pending fields itself.
        if (hasPermission) {
            switch (type) {
                case 1:
                    setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Called with the fetched stream info, or StreamInfo.empty(), when a track-info fetch
     * finishes; it clears the task and item so the progress dialog's cancel has nothing to cancel,
     * then fills the dialog fields and shows the dialog on the handler's thread.
     */
    void showTrackInfo(AudioItem forItem, StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem item = forItem;
            final StreamInfo info = streamInfo;
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed, not just dismissed, so
                            // onCreateDialog builds a new one for the next request.
                            removeDialog(DIALOG_TRACKINFO_PROGRESS);
                            // StreamInfo.empty() is compared by identity; for it, and for null,
                            // only the item title is shown and the stream section is empty, which
                            // hides it in onPrepareDialog.
                            if (info != null && info != StreamInfo.empty()) {
                                String sep = System.getProperty("line.separator");
                                // When the stream reports a current song, it is placed under the
                                // episode title after a blank line.
                                if (info.getCurrentSong().length() > 0) {
                                    trackInfoTitle = item.title + sep + sep + info.getCurrentSong();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                String status = "";
                                // A non-zero streamStatus counts as online; the remaining lines
                                // list listener counts and the bitrate, one per line.
                                if (info.streamStatus != 0) {
                                    status = getString(R.string.metadata_status_online);
                                } else {
                                    status = getString(R.string.metadata_status_offline);
                                }
                                trackInfoShoutcast =
                                        status + sep
                                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
                                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                                                + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                                                + getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are always cleared here, so onPrepareDialog
                            // hides those sections for every fetched result.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            differsFromLastHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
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
     * Applies a repeat mode to the service and the playlist and stores its name under
     * PREF_REPEAT_MODE in a preferences file shared by name with other screens; commit writes
     * synchronously. A null or empty feedback, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev245803.app668938.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0
                && feedback != null && feedback.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Podcast25963.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedback);
                toast.show();
            }
        }
    }

    /**
     * Changes only the shared playlist object; unlike setRepeatMode, the order is not written to
     * preferences, so it lasts as long as that playlist.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String feedback) {
        // The service has no setter; it shares this playlist object and reads its order.
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        if (feedback != null && feedback.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Podcast25963.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedback);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist-manager service to rebuild this list from the resource arrays. An empty
     * list carrying the path, fill mode, current order, repeat OFF and the detail activity name is
     * published first, then the EXPAND intent names the arrays and the JSON file to save to; the
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast25963_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast25963/podcast_playlist_668938_245803_25963";
        builder.fillMode = Playlist.FillMode.MANUAL;
        builder.playbackOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25963_Episode";
        // Published before startService so the manager finds these settings when it handles the
        // intent.
        Podcast25963_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25963_track_files);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25963_track_titles);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25963_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25963_track_types);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25963_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Order lookup: the screen's playlist first, then the service, then SEQUENTIAL. For example,
     * with no list loaded and a service in SHUFFLE, SHUFFLE is returned.
     */
    private Playlist.PlaybackOrder currentShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; play, pause and stop
     * need a bound service, while previous and next fall back to moving the cursor locally.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and asks it to start at the list's
                    // current index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service is playing this list, it steps; otherwise only the local cursor
                // moves and the rows are redrawn, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast25963.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.NavigationMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast25963.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Tapping the indicator toggles between SEQUENTIAL and SHUFFLE; the current mode
                // comes from currentShuffleMode.
                if (currentShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    Playlist.PlaybackOrder newShuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                    setPlaybackOrder(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.PlaybackOrder newShuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                    setPlaybackOrder(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing list or mode counts as OFF, and each tap advances OFF, then ONE_TRACK,
                // then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Context-menu entries are built in onCreateContextMenu with the action as the group ID and
     * the track index as the item ID, so `id` below is a track index, not a resource ID.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case -1:
                break;

            default:
                // Get the menu item's group ID
                switch (item.getGroupId()) {
                    // Setting a sound needs system-settings write access first; when it is
                    // missing, requestWriteSettings sends the user to the settings screen and
                    // onActivityResult resumes with saveWithPermission.
                    case 1: // Set as ringtone
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(1, id);
                            } else {
                                requestWriteSettings(1, id);
                            }
                        }
                        handled = true;
                        break;

                    case 2: // Set as notification sound
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(2, id);
                            } else {
                                requestWriteSettings(2, id);
                            }
                        }
                        handled = true;
                        break;

                    case 3: // Set as alarm
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(3, id);
                            } else {
                                requestWriteSettings(3, id);
                            }
                        }
                        handled = true;
                        break;

                    case 4: // Share
                        Intent shareIntent = null;
                        // Sharing builds a text from the track; when the text is empty, a fallback
                        // line naming the activity from accentColor is used.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String text = describeTrack(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                ActivityIds.getName(Podcast25963.this, accentColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(Podcast25963.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(Podcast25963.this,
                                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        handled = true;
                        break;

                    // Only stores the item and shows the progress dialog; the fetch itself starts
                    // in onPrepareDialog for DIALOG_TRACKINFO_PROGRESS.
                    case 6: // Track Info
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_TRACKINFO_PROGRESS);
                            }
                        }
                        handled = true;
                        break;

                    // Only remote, non-live tracks can be downloaded. With a bound cache the
                    // download is requested directly; otherwise a DOWNLOAD intent with AUTOPLAY
                    // true starts the service, and its DOWNLOADED broadcast later starts playback.
                    case 11: // Download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                        handled = true;
                        break;

                    case 12: // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        handled = true;
                        break;

                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    case 13: // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        handled = true;
                        break;

                    // Streaming and playing both go through playTrackAt, which resumes from any
                    // saved position.
                    case 14: // Stream
                        playTrackAt(id);
                        handled = true;
                        break;

                    case 15: // Play
                        playTrackAt(id);
                        handled = true;
                        break;

                    case 16: // Pause
                        // Pause and stop act only when the service plays this list and the chosen
                        // row is its current track.
                        boolean isPlayingThisPlaylist = false;
                        if (audioService != null && playlist != null) {
                            isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            isPlayingThisPlaylist &= playlist.isCurrent(id);
                        }
                        if (isPlayingThisPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Podcast25963.this, audioService.getClass());
                            startService(intent);
                        }
                        handled = true;
                        break;

                    case 17: // Stop
                        // Java scopes the variable declared under case 16 across the whole switch,
                        // so it is reused here but must be assigned first.
                        isPlayingThisPlaylist = false;
                        if (audioService != null && playlist != null) {
                            isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            isPlayingThisPlaylist &= playlist.isCurrent(id);
                        }
                        if (isPlayingThisPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, Podcast25963.this, audioService.getClass());
                            startService(intent);
                        }
                        handled = true;
                        break;

                    // Rewind seeks to 0 when the row is the current track of this list, and resets
                    // the cache's saved position in both cases, so the next playTrackAt starts
                    // from the beginning.
                    case 18: // Rewind
                        boolean changed = false;
                        if (audioService != null && playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            isCurrentPlaylist &= playlist.isCurrent(id);
                            if (isCurrentPlaylist) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPosition(playlist.getUri(id), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(id), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        handled = true;
                        break;

                    // Deletion goes to the bound cache, or by intent when it is unbound; the
                    // DELETED broadcast then shows a toast.
                    case 19: // Delete
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        handled = true;
                        break;
                }
                break;
        }
        // Anything not handled here falls through to the base activity.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the list view, restores the track-info and refresh state from a saved bundle, then
     * gets the playlist: from the manager service when the list is expandable, or directly from
     * the resource arrays otherwise. Services and receivers are only set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25963_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ActivityIds.getIndex(this);
        }

        boolean destroyed = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info dialog that was showing or being fetched before recreation.
            destroyed = trackInfoItem != null || showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // A new load or build starts only when the manager is not already loading or expanding;
        // otherwise its result broadcast supplies the list.
        if (!Podcast25963_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25963_track_types,
                    R.array.Podcast25963_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable lists are loaded from the saved JSON with a one-day maximum age, or
                // with 0 when a track-info dialog is being restored.
                long maxAge = 86400000L; // 1 day
                if (showingTrackInfo || destroyed) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built here from the four resource arrays with the same
                // path, mode and detail activity as expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Podcast25963.this);
                builder.path = "Podcast25963/podcast_playlist_668938_245803_25963";
                builder = builder.fromResources(Podcast25963.this, R.array.Podcast25963_track_files,
                        R.array.Podcast25963_track_titles, R.array.Podcast25963_track_descriptions,
                        R.array.Podcast25963_track_types);
                builder.fillMode = Playlist.FillMode.MANUAL;
                builder.playbackOrder = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25963_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation these flags already came from the saved bundle; they are computed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Podcast25963.this, R.array.Podcast25963_track_types,
                        R.array.Podcast25963_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown again when an expansion is still running.
            if (Podcast25963_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();

            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);


        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs once per ID; their content is filled in onPrepareDialog each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // the next rotation.
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;

            case DIALOG_TRACKINFO_PROGRESS: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog so
                // a fresh one is built next time.
                pdialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                                }
                            }
                        }
                );
            } break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu: the share item is pinned or removed, and the refresh item is kept
     * only when needed; a spinner requested before the menu existed is shown now that refreshItem
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels a running info fetch and drops the service reference, so callbacks arriving later
     * see no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar menu; items not handled here go to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(Podcast25963.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.share:
                String listeningTo = "";
                // With an active service, the share text is its now-playing text (unless it is the
                // "no track" text) followed by the item URI; otherwise the screen's current item
                // is described; with neither, a line naming the activity is used.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            ActivityIds.getName(Podcast25963.this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll position is saved first so refreshList can scroll back after the expanded
            // list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder newShuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                setPlaybackOrder(newShuffleMode, null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder newShuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaybackOrder(newShuffleMode, null);
                handled = true;
                break;
            }

            // The repeat items are handled only when a playlist exists; otherwise they reach the
            // base activity.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Opens the episode screen for the track the service is playing from this list; the
            // list is published through the manager before launch, and FLAG_ACTIVITY_CLEAR_TOP
            // reuses an episode screen already on the stack.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && index != -1) {
                        intent = new Intent(Podcast25963.this, Podcast25963_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(EXTRA_TRACK_INDEX, index);
                        Podcast25963_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(Podcast25963.this, R.string.no_current_track, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(Podcast25963.this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current track are stored every time the screen
        // leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each display: the info dialog shows or hides each section
     * depending on whether its text is present, and the progress dialog starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the "no title" placeholder rather than hiding the
                        // section.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text share one visibility, so an
                    // empty field removes all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    } else {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    } else {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    } else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    } else {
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
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, restoring the position
                            // saved in trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACKINFO_PROGRESS:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are read with a Loader unless their URL equals lastBadHtml, in
                    // which case the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            trackInfoItem = item;
                            Podcast25963StreamLoadListener listener = new Podcast25963StreamLoadListener(this, item);
                            Loader loader = new Loader(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Podcast25963InfoCallback listener = new Podcast25963InfoCallback(this, item);
                        // Bundled assets are read from a file descriptor; the path is the playlist
                        // folder plus the URI, so folder "audio" and URI "a.mp3" give
                        // "audio/a.mp3", and an empty folder leaves "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String file = audioFolder != null && !"".equals(audioFolder)
                                        ? audioFolder + "/" + uri : uri;
                                task.execute(getAssets().openFd(file));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast25963InfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other track is read over HTTP from its URI.
                            HttpInfoTask task = new HttpInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, as after a restore without one, an error runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Podcast25963ErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this list and the list
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean isCurrentPlaylist = false;
            if (playlist != null && audioService != null) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoItem.setVisible(isCurrentPlaylist && index != -1);
            } else {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission and map to the three ringtone types; on a
     * grant the stored item is set. The pending fields are cleared whatever the outcome, including
     * for codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed; the manager's last status decides between expanding
        // again and reloading the saved file within one day.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Podcast25963_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Updates the seek bar and time text from the service's position, then repeats itself once a
     * second while playing; it stops when the service stops playing or the seek bar or service is
     * gone. A position of -1 shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.formatMillis(position);
                        if (currentTimeView == null) {
                            currentTimeView =
                                    ((TextView) findViewById(R.id.time_current));
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(text);
                        }
                    } else {
                        // The bar is still set to the -1 position, which ProgressBar clamps to 0.
                        seekBar.setProgress(position);
                        String text = "0:00";
                        if (currentTimeView == null) {
                            currentTimeView =
                                    ((TextView) findViewById(R.id.time_current));
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(text);
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast25963.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        // Flags a configuration change in progress; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back; the scroll offset is captured only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four receivers; each step is guarded so
     * a repeated onStart neither binds twice nor registers a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is re-read each time in case it changed in the preferences screen.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();

        // Cache service
        Intent intent = null;
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // Every action that AudioCacheServiceReceiver handles is listed here; an action not in
            // the filter is never delivered.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone service
        if (ringtoneReceiver == null) {
            // Both ringtone outcomes are received, though SetRingtoneReceiver takes no action on
            // them.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy with it, cancels the
     * refresh task, unbinds both services, unregisters all receivers and drops cached views so
     * they are found again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so two writes of the same
        // file do not overlap.
        if (playlistExpandable && !Podcast25963_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        // The adapter drops the cache before the service is unbound, so rows do not read an
        // unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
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

        // Views are looked up again on next use, as setStatusText and the position receiver do.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int bodyTextColor) {
        // -1 means no colour was found, so the previous toolbarColor is kept.
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches are empty.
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
     * Opens the episode screen for the tapped row; the list is published through the manager
     * first, and AdManager.launch decides when the intent is started. A negative track ID is
     * ignored.
     */
    @Override
    public final void onItemClick(int trackId) {
        if (trackId >= 0) {
            Intent intent = new Intent(this, Podcast25963_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_TRACK_INDEX, trackId);
            Podcast25963_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.launch(this, new AdLauncher(this, intent));
        }
    }

    /**
     * Builds the row menu from the track's cache state: tracks playable now (local, not remote or
     * downloaded) get play, pause, stop, rewind and delete; remote tracks not yet downloaded get
     * download, cancel, stream and the same transport entries. Entries use the group IDs handled
     * in onContextItemSelected.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackId) {
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem audioItem = playlist.getItem(trackId);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (audioItem == null
                        || !audioItem.isRemote()
                        || audioItem.isLocalFile()
                        || cacheService.isDownloaded(audioItem.uri)) {
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                        isCurrentTrack &= playlist.isCurrent(trackId);
                    }
                    // The playback state is read from the shared playlist, which
                    // syncServicePlaylist fills from the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the current track and already playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, trackId, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if ((playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing)) {
                            contextMenu.add(16, trackId, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, trackId, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        // Rewind for the current track depends on the live playback position.
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, trackId, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For other tracks, rewind is offered only when the cache holds a saved
                        // position greater than 0.
                        int position = cacheService.getSavedPosition(audioItem.uri);
                        if (position > 0) {
                            contextMenu.add(18, trackId, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
                        contextMenu.add(19, trackId, 0,
                                R.string.audio_context_menu_delete);
                    }
                } else {
                    // Download is offered unless the file is queued, downloading, downloaded or
                    // playing; download-and-play is also hidden while the track is streaming.
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(audioItem.uri);
                        boolean canDownload =
                                cacheState != CacheItem.CacheState.QUEUED
                                        && cacheState != CacheItem.CacheState.DOWNLOADING
                                        && cacheState != CacheItem.CacheState.DOWNLOADED
                                        && cacheState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, trackId, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, trackId, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, trackId, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState cacheState = cacheService.getStatus(audioItem.uri);
                    boolean canStream =
                            cacheState != CacheItem.CacheState.STREAMING
                                    && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED
                                    && cacheState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, trackId, 0,
                                R.string.audio_context_menu_stream);
                    }
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                        isCurrentTrack &= playlist.isCurrent(trackId);
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextMenu.add(16, trackId, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, trackId, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, trackId, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int position = cacheService.getSavedPosition(audioItem.uri);
                        if (position > 0) {
                            contextMenu.add(18, trackId, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            if (shareEnabled) {
                contextMenu.add(4, trackId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed-dialog IDs used by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACKINFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Binds to the audio service with player type 2 unless a bind exists or is pending;
     * BIND_AUTO_CREATE creates the service if needed.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Makes the given index current and asks the service to play it from this list. Both the
     * adapter item and the service must exist; otherwise only the index changes. A saved position
     * of 0 or more from the cache is sent as SEEK_TO, so a saved position of 90000 resumes there.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                int seekPosition = cacheService.getSavedPosition(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);
            // The title view is found again on the next setStatusText.
            trackTitleView = null;

            // When the service is not bound yet, the same PLAY intent is used to bind, so later
            // state reaches this screen.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Validates a ringtone request, then delegates the copy to SetRingtoneService: external
     * storage must be mounted, the index valid and the track not a live stream, and a device whose
     * phone type is PHONE_TYPE_NONE can only set notification and alarm sounds.
     */
    private void setAsRingtone(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Podcast25963.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        boolean isGsm = false;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Any device with a telephony manager reporting a phone type, or without
                        // one at all, is treated as able to take a ringtone.
                        if (telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            isGsm = false;
                        } else {
                            isGsm = true;
                        }
                        if (!isGsm && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Podcast25963.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent serviceIntent =
                                    new Intent(Podcast25963.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            serviceIntent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast25963.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Podcast25963.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Podcast25963.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

    /**
     * Asks the manager to load the saved JSON list; maxAge is passed through, and the manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.action.LOAD", null,
                Podcast25963.this, Podcast25963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25963_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureLoaded();
                // The comparison is against the `playlist` field, which callers have already set
                // to newPlaylist. A service playing an unrelated list is left untouched, and the
                // method returns without handing the list over.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // When the service's list has no current index, or its index no longer points
                    // at the item actually playing, the playing item is looked up in the new list,
                    // first by item and then by URI. For example, an item playing at 4 that is now
                    // at 6 makes 6 the new current index.
                    if (index == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            // Fall back to matching by URI
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the context menu and
                // rows show it correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * The parent counts as reachable when the navigation helper says so for this activity with the
     * "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both buttons share one listener, so listeners switch on the button ID, and any non-positive
     * button counts as a refusal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only for a non-null URL different from lastBadHtml; a null lastBadHtml makes every
     * non-null URL differ.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Background pass that brings each playlist row's cache state in line with reality: downloaded
     * entries whose file is gone are unmarked, queued entries are downloaded, stale playing or
     * streaming entries are stopped, and the current track gets its live state. It returns whether
     * anything changed so the rows are redrawn only then.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            // The service is snapshotted into a local, so onDestroy setting the field to null
            // during the loop cannot affect this pass.
            final AudioService audioService = Podcast25963.this.audioService;
            boolean anyChanges = false;
            if (playlist != null && cacheService != null) {
                // When canReadStorage is false, `exists` is always false, so every entry marked
                // downloaded is marked not downloaded.
                final boolean deleteUnused = CachePreferences.canReadStorage();
                final boolean autoDownload = CachePreferences.canWriteStorage();
                if (audioService != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());

                    AudioItem currentAudioItem = isCurrentTrack ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // The loop checks isCancelled on each item so a newer task, or onStop, can
                    // stop it early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentAudioItem);
                            if (cacheService.contains(url)) {
                                CacheItem item = cacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean exists = deleteUnused &&
                                            cacheService != null
                                                    && url != null && url.length() > 0
                                                    && new File(cacheService.getFilePath(url)).exists();
                                    if (!exists) {
                                        cacheService.setDownloaded(url, false);
                                        anyChanges = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentTrack || !isCurrentItem) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; a stopped service leaves its state unchanged.
                            if (isCurrentTrack && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        anyChanges = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        anyChanges = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the downloaded-file check runs.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (cacheService.contains(url)) {
                                CacheItem item = cacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean exists = deleteUnused &&
                                            cacheService != null
                                                    && url != null && url.length() > 0
                                                    && new File(cacheService.getFilePath(url)).exists();
                                    if (!exists) {
                                        cacheService.setDownloaded(url, false);
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean anyChanges) {
            // A cancelled task, or a pass without changes, leaves the rows as they are.
            if (!isCancelled() && anyChanges && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The one running refresh task; callers cancel it before replacing it, and onStop cancels and
     * clears it.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Publishes the current list to the manager and asks it to write it to this screen's JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25963.PlaylistManager.action.SAVE", null,
                Podcast25963.this, Podcast25963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25963_playlist.json");
        Podcast25963_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @SuppressWarnings("deprecation")
    private void requestWriteSettings(final int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app668938"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A grant resumes the pending request through saveWithPermission, which still checks
        // storage permission; a refusal clears the pending fields.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    saveWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts an indeterminate progress view on the refresh item, or, when the menu is not built yet,
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row (0 when none is) in this activity's private preferences,
     * plus the playback state name and current track when a list exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Creates the adapter on first use and afterwards swaps in the current list and cache, then
     * scrolls to the position saved by saveListState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, cacheService,
                        R.layout.podcast_list_row_podcast25963));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCacheSource(cacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // A pending auto-play starts track 0 when the service is stopped, or paused on a
            // different list; otherwise it is dropped. For example, a service paused on this list
            // is not restarted.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean sameAsAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioServicePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playback events, transport buttons and menus use this test to act only when the shared
     * service is playing this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Remembers the text for the saved state and shows it in the track title view, which is looked
     * up on first use.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
}
