/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built straight from
 * resource arrays or supplied by the playlist manager service, which loads a saved JSON file or
 * expands the resource tracks and reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so service references and receivers are
 * live only between those calls. The playlist object is handed to the audio service, and
 * CacheStatusTask brings cache states in line with files on disk and playback after each
 * connection or cache load. Context menus, option items and control buttons turn a row index into
 * play, pause, stop, rewind, download, share, track-info or set-as-sound actions, the last gated
 * by write-settings and storage permissions.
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

/**
 * The activity is its own listener for the control buttons, for adapter row clicks and for adapter
 * context menus, which is why updateAdapter passes this to the PlaylistAdapter constructor three
 * times.
 */
public class Podcast25972 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static, so every instance shares it. The download and download-and-play context items are
     * added only while it is true, and it starts false.
     */
    private static boolean debugFlag = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound turns true only inside onServiceConnected, while serviceBindRequested turns
     * true as soon as bindService is called. onStop unbinds when either is set, so a bind still
     * waiting for its connection is released too, and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * At most one reconciliation task is kept. Every place that starts a new CacheStatusTask
     * cancels the previous one first, and onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheLoadTask;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * is reachable for the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private boolean retainingConfig;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIds.getIndex. The share actions
     * pass it to ActivityIds.getName when they need fallback text.
     */
    int themeColor = -1;
    /**
     * -1 marks no pending request. Together with pendingItemId it is written before any permission
     * dialog or settings screen opens and read back when the answer arrives in
     * onRequestPermissionsResult or onActivityResult, which then reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * Holds the display rotation read at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Reloaded from PodcastPreferences every time the activity starts, so a preference change
     * takes effect on the next onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * A single Toast reused by setRepeatMode and setPlaybackOrder, so repeated taps replace the
     * shown message instead of queueing new toasts.
     */
    private Toast toast = null;
    private int sentinelA = -536870913;
    String descriptionInfo;
    /**
     * When true, the next audio service connection or adapter update starts row 0 and then clears
     * it. onCreate always resets it to false.
     */
    private boolean refreshPending;
    private AudioCacheService audioCache;
    /**
     * Set when showProgress is asked for a spinner before the refresh menu item exists;
     * onCreateOptionsMenu sees it and shows the spinner once the item is found. Saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved in the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between
     * loading or expanding through the manager and building the list locally, and it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private int sentinelB = -536870913;
    private int toolbarColor;
    /**
     * Same pair of flags as for the audio service, but for the cache service connection; onStop
     * unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * All five switches start false. onContextItemSelected ignores the alarm, notification,
     * ringtone and share groups unless the matching flag is set, and showShareOption controls the
     * share item in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareOption = false;
    private View trackInfoView;
    /**
     * The item whose track info is being fetched. onSaveInstanceState stores it as a parcelable so
     * a recreated activity can resume the fetch; it is cleared when info arrives, when the fetch
     * is cancelled or when it fails.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog is on screen; the dialog's OK and cancel handlers reset it,
     * and it is saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. It is captured from the live view when state is
     * saved, reset to 0 for newly fetched info, and applied after layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * The track info strings below are filled by setTrackInfo, shown by onPrepareDialog and
     * carried across recreation through the saved bundle.
     */
    String titleInfo;
    String albumInfo;
    String artistInfo;
    String yearInfo;
    String shoutcastInfo;
    /**
     * Compared against a track's URI by isNewBadHtml and stored in the bundle under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The running track info fetch. The progress dialog's cancel handler and onDestroy cancel it,
     * and onTrackInfoReady clears it when the result arrives.
     */
    Cancelable currentTask;
    private CacheSource cacheItems;
    /**
     * The list shown by the adapter. After a service connection it may be replaced by the
     * service's own instance, and the playlist manager broadcasts replace it with a freshly loaded
     * or expanded one.
     */
    private Playlist playlist;
    /**
     * Views found lazily with findViewById. onStop sets trackTitleView and seekBar back to null so
     * the next use looks them up again in the current layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Last text passed to setStatusText; it is saved in the bundle and pushed back into the title
     * view in onCreate.
     */
    private String statusText;
    /**
     * Flipped on every run of progressBlinker, so successive runs alternate the elapsed-time view
     * between visible and invisible.
     */
    private boolean progressBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * track info results use it to reach the UI.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label this screen reports to the base class for analytics.
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Reacts to the audio service binding. It stores the service, reconciles the service's
     * playlist with this screen's list, restarts the cache reconciliation and honours a pending
     * refresh.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service is read through its serviceRef
            // reference; a binder of another type would throw ClassCastException here.
            Podcast25972.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast25972.this.serviceBound = true;
            // Without both a local playlist and a service nothing is reconciled; only the options
            // menu is rebuilt below.
            if (Podcast25972.this.playlist != null && Podcast25972.this.audioService != null) {
                Playlist playlist = Podcast25972.this.audioService.getPlaylist();
                // The service has no list or an empty one, so it receives this screen's list.
                // playerType 2 is the same value this class sets everywhere it hands the service a
                // playlist.
                if (playlist == null || playlist.size() == 0) {
                    Podcast25972.this.audioService.setPlaylist(Podcast25972.this.playlist);
                    Podcast25972.this.audioService.playerType = 2;
                    Podcast25972.this.audioService.setActive(true);
                } else if (Podcast25972.this.playlist.isSameAs(playlist)) {
                    Podcast25972.this.playlist = playlist;
                    Podcast25972.this.audioService.playerType = 2;
                    Podcast25972.this.audioService.setActive(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast25972.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // The previous reconciliation is cancelled first so two tasks never update cache
                // states at the same time.
                if (Podcast25972.this.cacheLoadTask != null) {
                    Podcast25972.this.cacheLoadTask.cancel(true);
                }
                Podcast25972.this.cacheLoadTask = Podcast25972.this.new CacheStatusTask();
                if (Podcast25972.this.cacheLoadTask != null) {
                    Podcast25972.this.cacheLoadTask.execute(new Void[0]);
                }
                // A refresh asked for before the service was connected is carried out now by
                // playing the first row.
                if (Podcast25972.this.refreshPending) {
                    Podcast25972.this.playTrackAt(0);
                    Podcast25972.this.refreshPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the newly bound
            // service.
            Podcast25972.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its last reference until onDestroy or the
            // next connection.
            Podcast25972.this.serviceBound = false;
        }
    };

    /**
     * permissionType (1, 2 or 3) doubles as the request code, so onRequestPermissionsResult can
     * tell the types apart; position is the playlist row. Both are stored first because the
     * rationale dialog and the permission result arrive later and read them back.
     */
    private void checkStoragePermission(int permissionType, int position) {
        this.pendingPermissionType = permissionType;
        this.pendingItemId = position;
        // Any result other than PERMISSION_GRANTED means write access must still be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due;
            // otherwise the request goes straight to the system prompt below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the pending values, which the permission
                        // result then reads back.
                        switch (which) {
                            // Any button other than OK or cancel, such as a neutral one, clears
                            // the pending request exactly like cancel.
                            default: {
                                Podcast25972.this.pendingPermissionType = -1;
                                Podcast25972.this.pendingItemId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast25972.this.pendingPermissionType = -1;
                                Podcast25972.this.pendingItemId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast25972.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast25972.this.pendingPermissionType);
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast25972.this.pendingPermissionType = -1;
                        Podcast25972.this.pendingItemId = -1;
                    }

                });
            } else {
                // The permission type becomes the request code, which onRequestPermissionsResult
                // switches on to pick the ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
            return;
        }
        // The permission is already held, so the type maps straight to a RingtoneManager type (1
        // ringtone, 2 notification, 3 alarm) and the pending state is cleared.
        switch (permissionType) {
            default: {
                break;
            }
            case 3: {
                this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            }
        }
        // Reached only when the permission was already held, so the pending values have served
        // their purpose and are reset.
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title it
     * gives "title (details) uri"; without a title it gives the URI alone; with no title and no
     * URI, or a null item, the wrapped text is empty.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    // Formatted dates show the date with an abbreviated month and no time of day.
                    int dateFlags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
                    String withDetails = title + " (";
                    // Details are joined with ", " in the fixed order artist, album, date,
                    // skipping missing ones. Example: title "Ep 1", artist "Ann", no album and a
                    // date give "Ep 1 (Ann, <formatted date>)".
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasDate) {
                            // DateParser turns the stored string into a Date, and getTime supplies
                            // the milliseconds DateUtils needs; the same conversion repeats in
                            // each branch.
                            withDetails = withDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), dateFlags);
                        }
                    } else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasDate) {
                            withDetails = withDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), dateFlags);
                        }
                    } else if (hasDate) {
                        withDetails = withDetails + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), dateFlags);
                    }
                    title = withDetails + ")";
                }
                // A title is always present here, so a single space separates it from the URI.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * maxAgeMillis is the maximum age passed to the playlist manager. Callers pass 86400000 (24
     * hours) or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The LOAD action is sent to the manager class explicitly. The file name matches the one
        // used by save and expand, so the list loaded here is the one onStop last saved.
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.action.LOAD", null, this, Podcast25972_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25972_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called with a finished fetch result. The task fields are cleared at once on the calling
     * thread, while all dialog work is posted to the handler so it runs on the activity's thread.
     */
    void onTrackInfoReady(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so new info opens at the top.
                    Podcast25972.this.removeDialog(3);
                    Podcast25972.this.setTrackInfo(audioItem, streamInfo);
                    Podcast25972.this.infoScrollY = 0;
                    Podcast25972.this.showingTrackInfo = true;
                    Podcast25972.this.showDialog(2);
                    Podcast25972.this.isNewBadHtml(audioItem.uri);
                }

            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit. A null or empty message shows no toast, which is how
     * the options-menu items switch modes silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev245803.app668938.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and reused, so only setText and show run on
            // later calls.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // AudioService has no order setter; it shares the playlist object, so the list gets the order.
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        // Only the local playlist object is changed and nothing is persisted, unlike
        // setRepeatMode.
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
        }
        // Same reusable-toast handling as setRepeatMode; a null or empty message changes the order
        // silently.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Fills the track info dialog fields, adding the server details when stream info is known
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by identity, so only that shared instance or null counts
        // as having no server details.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // The current song is appended after one blank line, giving title, two separators,
            // then the song name.
            if (streamInfo.getCurrentSong().length() > 0) {
                this.titleInfo = audioItem.title + newLine + newLine + streamInfo.getCurrentSong();
            } else {
                this.titleInfo = audioItem.title;
            }
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak, maximum and bitrate. A streamStatus of 0 reads as
            // offline.
            this.shoutcastInfo = new StringBuilder()
                    .append(streamInfo.streamStatus != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(newLine)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(newLine)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(newLine)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(newLine)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            this.titleInfo = audioItem.title;
            this.shoutcastInfo = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for any track info shown through this method.
        this.artistInfo = "";
        this.albumInfo = "";
        this.yearInfo = "";
        this.descriptionInfo = audioItem.description;
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI yields false, which
     * makes onPrepareDialog skip the stream fetch and show empty stream info.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Unlike the storage check, this always shows the explanation first. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the flow from there.
     */
    private void requestWriteSettings(int permissionType, int position) {
        this.pendingPermissionType = permissionType;
        this.pendingItemId = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Podcast25972.this.pendingPermissionType = -1;
                        Podcast25972.this.pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast25972.this.pendingPermissionType = -1;
                        Podcast25972.this.pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app668938"));
                        Podcast25972.this.startActivityForResult(intent, 50);
                    }
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast25972.this.pendingPermissionType = -1;
                Podcast25972.this.pendingItemId = -1;
            }

        });
    }

    // Keeps the service's current track when it plays the same source as the newly loaded playlist
    private void syncWithService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons so the playlist support code is ready to compare
                // lists.
                Playlist.ensureLoaded();
                // When the service's list already matches this screen's current list, the index is
                // left as is and only the playback state is copied below.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service playing a different source is left alone and does not receive the
                    // new list.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is trusted only when its item equals the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI. Example: the service is on index 4 but the
                    // reloaded list holds that episode at row 2, so indexOf returns 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list keeps the new playlist's own
                    // current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            // Reached also when the service has no playlist yet, so an idle service receives the
            // new list.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for the saved state first, so it survives even when the title view is not in
     * the layout.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Marks the row current, then plays it only when the adapter has an item there and the service
     * is connected. startService comes before bindService, so playback keeps running after onStop
     * unbinds. A saved position of 0 or more is sent as SEEK_TO; a negative one means there is
     * none.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            // The current index moves even when nothing ends up playing, because the adapter row
            // or the service may be missing below.
            this.playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, not the playlist, so position is an adapter row.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            // The play intent targets the service's own play action and class, and the track index
            // travels as an extra.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", position);
            if (this.audioCache != null) {
                int savedPosition = this.audioCache.getSavedPosition(audioItem.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", savedPosition);
                }
            }
            this.startService(intent);
            // Dropped so the next status update finds the title view again after playback starts.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // serviceBindRequested stops bindAudioService from binding a second time before the
                // connection arrives.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Both buttons share one click listener, told apart by the which argument. Back or an outside
     * tap goes to the cancel listener instead, so callers must clear pending state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stores the cache service and loads the cache file for this screen; the LOADED
            // broadcast for the same file name restarts the reconciliation again in
            // AudioCacheServiceReceiver.
            Podcast25972.this.audioCache = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast25972.this.cacheBound = true;
            Podcast25972.this.audioCache.loadCache("Podcast25972_cache.dat");
            // The audio service is marked active again only when it is playing this screen's list.
            if (Podcast25972.this.audioService != null && Podcast25972.this.playlist != null && Podcast25972.this.playlist.isSameAs(Podcast25972.this.audioService.getPlaylist())) {
                Podcast25972.this.audioService.setActive(true);
            }
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast25972.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                // The adapter reads download states from the cache service, so rows can show them
                // once it is bound.
                playlistAdapter.setCacheSource(Podcast25972.this.audioCache);
            }
            // Cache states may have changed with the new binding, so any running reconciliation is
            // replaced by a fresh one.
            if (Podcast25972.this.cacheLoadTask != null) {
                Podcast25972.this.cacheLoadTask.cancel(true);
            }
            Podcast25972.this.cacheLoadTask = Podcast25972.this.new CacheStatusTask();
            if (Podcast25972.this.cacheLoadTask != null) {
                Podcast25972.this.cacheLoadTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The adapter stops reading from the lost service. The audioCache field itself keeps
            // its last reference.
            Podcast25972.this.cacheBound = false;
            Podcast25972.this.cacheItems = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast25972.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSource(null);
            }
        }

    };
    /**
     * Each run sets the elapsed-time view from the flag and then flips it. Example: flag false
     * hides the view and becomes true, so the next run shows it. Nothing happens while the view
     * has not been looked up.
     */
    private PeriodicTask progressBlinker = new PeriodicTask(new Runnable() {

        @Override
        public final void run() {
            if (Podcast25972.this.timeCurrentView != null) {
                if (Podcast25972.this.progressBlinkVisible) {
                    Podcast25972.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Podcast25972.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                boolean nowVisible = false;
                if (!Podcast25972.this.progressBlinkVisible) {
                    nowVisible = true;
                }
                Podcast25972.this.progressBlinkVisible = nowVisible;
            }
        }

    });
    /**
     * Copies the service position to the seek bar and elapsed time. A position of -1 means none,
     * giving progress -1 and "0:00". While playing it reposts itself on the seek bar every 1000
     * ms; it stops once playback stops, the service is gone or the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Podcast25972.this.audioService != null) {
                if (Podcast25972.this.seekBar != null) {
                    int position = Podcast25972.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast25972.this.seekBar.setProgress(position);
                        if (Podcast25972.this.timeCurrentView == null) {
                            Podcast25972.this.timeCurrentView = (TextView) Podcast25972.this.findViewById(R.id.time_current);
                        }
                        if (Podcast25972.this.timeCurrentView != null) {
                            Podcast25972.this.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        Podcast25972.this.seekBar.setProgress(position);
                        if (Podcast25972.this.timeCurrentView == null) {
                            Podcast25972.this.timeCurrentView = (TextView) Podcast25972.this.findViewById(R.id.time_current);
                        }
                        if (Podcast25972.this.timeCurrentView != null) {
                            Podcast25972.this.timeCurrentView.setText("0:00");
                        }
                    }
                    if (Podcast25972.this.audioService.isPlaying()) {
                        Podcast25972.this.seekBar.postDelayed(Podcast25972.this.progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * position is the playlist row and ringtoneType a RingtoneManager type. Checks run in order:
     * external storage mounted, playlist present, row valid, not a live stream, and, for
     * TYPE_RINGTONE only, a device with a phone radio. Each failure shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An invalid row gives null and so the same could-not-get-item toast as a missing
                // item.
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // The "phone" string is the telephony service name; the manager may be
                        // null on some devices.
                        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
                        // PHONE_TYPE_NONE blocks only TYPE_RINGTONE. A missing TelephonyManager
                        // counts as able to ring, and notification and alarm sounds are allowed
                        // either way.
                        boolean canRing = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (canRing || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service gets the item, the playlist folder for locating the file
                            // and the RingtoneManager type; its outcome comes back as a broadcast
                            // to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. TYPE_ALARM falls out of the
     * switch to the alarm name, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Registers a new playlist with the manager before starting the EXPAND service, so it is in
     * place when the service runs. The resource arrays supply the tracks, and the result is saved
     * afterwards. path and detailActivityName match the resource-built playlist in onCreate. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast25972_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast25972/podcast_playlist_668938_245803_25972";
        playlistExpander.fillMode = Playlist.FillMode.MANUAL;
        // The current play order is kept, while repeat is reset to OFF, the same as in the other
        // playlist builds in this class.
        playlistExpander.playbackOrder = this.getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25972_Episode";
        Podcast25972_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25972_track_files);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25972_track_titles);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25972_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25972_track_types);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25972_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner appears on the refresh item now, or later from onCreateOptionsMenu when the
        // menu is not built yet.
        this.showProgress();
    }

    /**
     * The first call creates the adapter; later calls only swap in the current playlist and, when
     * bound, the cache source.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCache, R.layout.podcast_list_row_podcast25972);
                this.recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                    if (this.audioCache != null) {
                        playlistAdapter.setCacheSource(this.audioCache);
                    }
                }
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Scrolls to the row stored by savePlaylistState under listIndex, or row 0 when
                // nothing was stored.
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // The first row plays only when the service is stopped, or paused on another list; &&
            // binds before ||. Example: paused on this same list means nothing plays, yet the
            // pending flag is still cleared.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean onCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !onCurrentList) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Takes the order from the local playlist, else from the service, else SEQUENTIAL, so it never
     * returns null unless a source holds null.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                playbackOrder = this.audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playback state and current track. Runs on pause and before a refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            // getPreferences gives a file private to this activity; the listIndex, playerState and
            // currentTrack keys are written together in one synchronous commit.
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service or the playlist is missing; prev and next use it to decide between
     * sending a service action and moving the local cursor.
     */
    private boolean isServiceOnCurrentPlaylist() {
        if (this.audioService != null && this.playlist != null) {
            return this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate progress bar;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The remembered request is cleared even when there is no item, so a late menu build shows no
     * spinner.
     */
    private void hideProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The manager receives the playlist through its static current-playlist slot before the SAVE
     * request starts, and the same file name is used as for loading.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.action.SAVE", null, this, Podcast25972_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25972_playlist.json");
        Podcast25972_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Both flags guard the call so a pending bind is never repeated. BIND_AUTO_CREATE creates the
     * service if needed, and the START intent carries player type 2.
     */
    private void bindAudioService() {
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Negative positions are ignored. The playlist reaches the episode screen through the manager,
     * with only the index in the intent.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast25972_Episode.class);
            // CLEAR_TOP brings back an episode screen already in the task instead of stacking
            // another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast25972_PlaylistManager.setCurrentPlaylist(this.playlist);
            // The intent is not started here; it is handed to AdManager through an AdLauncher,
            // which receives the intent to open.
            AdLauncher adLauncher = new AdLauncher(this, intent);
            AdManager.launch(this, adLauncher);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        boolean onCurrentTrack = true;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without the cache service only the share item can be added below.
            if (this.audioCache != null) {
                // Remote items not stored locally and not downloaded get the streaming menu; local
                // or downloaded items go to the else branch, which reads the playlist's recorded
                // playback state.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !this.audioCache.isDownloaded(audioItem.uri)) {
                    if (Podcast25972.debugFlag) {
                        CacheItem.CacheState cacheState;
                        // Download is offered only when the cache state is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also withheld
                        // while streaming.
                        boolean canDownload = this.audioCache != null
                                && (cacheState = this.audioCache.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCache.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCache != null && this.audioCache.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered only when the state is none of STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING, so an item already in use is not started twice.
                    boolean canStream = this.audioCache != null
                            && (streamState = this.audioCache.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // onCurrentTrack stays true only when the service exists, plays this playlist's
                    // source and this row is its current row. The null check comes first, so
                    // audioService.getPlaylist() is never called on null.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                        onCurrentTrack = false;
                    }
                    // This branch asks the live service whether it is playing, unlike the local
                    // branch below.
                    if (onCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current row playing or paused; rewind additionally needs a
                    // position above 0. For other rows rewind appears only when the cache holds a
                    // saved position above 0.
                    if (onCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getSavedPosition(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                        onCurrentTrack = false;
                    }
                    // The local branch reads the state recorded on the playlist instead of
                    // querying the service.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is offered on every row except the current row while it is Playing.
                    if (!onCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (onCurrentTrack) {
                        // Pause appears for Playing and Preparing alike, and stop for any state
                        // except Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getSavedPosition(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for a file the cache reports as downloaded.
                    if (audioItem != null && this.audioCache.isDownloaded(audioItem.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, with or without the cache service.
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If writing is now
        // allowed and both pending values are set, the flow continues to the storage permission;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemId != -1) {
                    this.checkStoragePermission(this.pendingPermissionType, this.pendingItemId);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemId = -1;
            }
        }
        // super always runs, for this request code too.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play uses the playlist's current index, or 0 with no playlist, and restates player
            // type 2 in the intent.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this list; otherwise the
                // playlist's own cursor moves and every row is redrawn.
                if (this.isServiceOnCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServiceOnCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // MANUAL marks this as a user-driven step for the playlist's advance logic.
                    this.playlist.advance(Playlist.NavigationMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL is treated as on and switched to SEQUENTIAL.
                if (this.getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    this.setPlaybackOrder(playbackOrder, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    this.setPlaybackOrder(playbackOrder, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no playlist or a null mode
                // the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    default: {
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    }
                }
            }
        }
    }

    /**
     * The item id is the row index, and -1 passes to super. Groups match onCreateContextMenu:
     * 19 delete, 18 rewind, 17 stop, 16 pause, 15 and 14 play, 13 cancel download, 12 download, 11
     * download and play, 6 track info, 4 share, and 3, 2 and 1 alarm, notification and ringtone.
     * Every listed group returns true, even when its conditions lead to no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Delete calls the bound cache directly, or sends a DELETE intent so the cache
                // service does it once started.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCache != null) {
                                this.audioCache.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // Rewinding the service's current row seeks playback to 0 and resets the
                        // saved position; for any other row only the saved position is reset. Rows
                        // are redrawn only when something changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if (this.audioCache != null) {
                                this.audioCache.setPosition(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCache != null) {
                            this.audioCache.setPosition(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        // Stop acts only on the service's current row of this playlist; other rows
                        // are ignored.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 15: {
                    // Play and stream both go through playTrackAt with the same row.
                    this.playTrackAt(position);
                    break;
                }
                case 14: {
                    this.playTrackAt(position);
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.audioCache != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCache.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Only remote, non-live items are downloaded. The third argument to
                        // download matches the AUTOPLAY extra of the fallback intent: false here,
                        // true for download-and-play.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (this.audioCache != null) {
                                this.audioCache.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (this.audioCache != null) {
                                this.audioCache.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem == null) break;
                    audioItem.type.isLiveStream();
                    // The item is stored before the progress dialog opens because onPrepareDialog
                    // for dialog 3 reads it to start the fetch.
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                    break;
                }
                case 4: {
                    if (!this.shareEnabled) break;
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String description = this.describeNowPlaying(audioItem);
                            // When the description is empty the text falls back to listening_to
                            // with the name from ActivityIds for themeColor.
                            String shareText = description.length() == 0
                                    ? this.getString(R.string.listening_to, ActivityIds.getName(this, this.themeColor))
                                    : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                }
                case 3: {
                    if (!this.alarmEnabled) break;
                    // Each set-as-sound group needs write-settings access first, then storage
                    // permission; the group number travels on as the permission type.
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, position);
                        break;
                    }
                    this.requestWriteSettings(3, position);
                    break;
                }
                case 2: {
                    if (!this.notificationEnabled) break;
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, position);
                        break;
                    }
                    this.requestWriteSettings(2, position);
                    break;
                }
                case 1: {
                    if (!this.ringtoneEnabled) break;
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, position);
                        break;
                    }
                    this.requestWriteSettings(1, position);
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The base onCreate runs first, so the layout from setContentView is in place before views
        // are looked up.
        this.setToolbarTitle(R.string.Podcast25972_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only the first creation resolves it, since the field starts at -1.
        if (this.themeColor == -1) {
            this.themeColor = ActivityIds.getIndex(this);
        }
        boolean trackInfoActive = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // True when the restored state shows a track info fetch or dialog in progress; it
            // later skips the playlist age limit.
            trackInfoActive = this.pendingItem != null || this.showingTrackInfo;
            this.titleInfo = bundle.getString("TrackInfoTitle");
            this.albumInfo = bundle.getString("TrackInfoAlbum");
            this.artistInfo = bundle.getString("TrackInfoArtist");
            this.yearInfo = bundle.getString("TrackInfoYear");
            this.shoutcastInfo = bundle.getString("TrackInfoShoutcast");
            this.descriptionInfo = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.refreshPending = false;
        // While the manager is already loading or expanding, no new request is sent; a fresh start
        // only works out whether the list is expandable, and the spinner shows only for an
        // expansion.
        if (Podcast25972_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25972_track_types, R.array.Podcast25972_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast25972_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25972_track_types, R.array.Podcast25972_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start has neither flag set, so 86400000 (24 hours) is passed; a
                // restore with track info active passes 0.
                long maxAgeMillis = !this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                this.startPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable lists are built straight from the four resource arrays with the
                // same path, fill mode and detail screen as expandPlaylist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast25972/podcast_playlist_668938_245803_25972";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Podcast25972_track_files, R.array.Podcast25972_track_titles, R.array.Podcast25972_track_descriptions, R.array.Podcast25972_track_types);
                loadedExpander.fillMode = Playlist.FillMode.MANUAL;
                loadedExpander.playbackOrder = this.getPlaybackOrder();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25972_Episode";
                this.playlist = loadedExpander.build();
                this.updateAdapter();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into the contentAdLayout container of this layout.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The "window" string is the window service name; the default display's rotation is read
        // once here.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog for a track info fetch; dialog 2 falls out of the switch
        // into the info dialog built below.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and clears its
                        // state; with no task running it does nothing.
                        if (Podcast25972.this.currentTask != null) {
                            Podcast25972.this.currentTask.cancel(true);
                            Podcast25972.this.currentTask = null;
                            Podcast25972.this.pendingItem = null;
                            Podcast25972.this.removeDialog(3);
                        }
                    }

                });
                return progressDialog;
            }
            case 2: 
        }
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Podcast25972.this.showingTrackInfo = false;
            }

        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast25972.this.showingTrackInfo = false;
            }

        }).create();
    }

    /**
     * Share is kept only when showShareOption is set, with showAsAction SHOW_AS_ACTION_ALWAYS.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant receives the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch is cancelled on destroy, while unbinding and unregistering already happened in
        // onStop.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Handled items return true; everything else goes to super.
     * Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.refresh: {
                // The scroll row and playback state are saved before expanding, so updateAdapter
                // can restore the scroll when the new list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    // Opens the episode screen only when the service plays this list and a row is
                    // current, the same test onPrepareOptionsMenu uses to show the item.
                    boolean onCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (onCurrentList && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast25972_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast25972_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                this.setPlaybackOrder(playbackOrder, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                this.setPlaybackOrder(playbackOrder, null);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // An active service supplies the text, skipping the no_track placeholder, and the
                // current item's URI is appended after one space. Otherwise the playlist's current
                // item is described, and empty text falls back to the themeColor name.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareText = this.describeNowPlaying(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityIds.getName(this, this.themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        boolean result = handled;
        if (!handled) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is saved on every pause, so leaving the screen by any route keeps the scroll row
        // and current track.
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown with its text when the field is non-empty and set to GONE
        // otherwise, so empty sections take no space.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.titleInfo != null && this.titleInfo.length() > 0) {
                        titleView.setText(this.titleInfo);
                    } else {
                        // An empty title still shows a placeholder instead of a blank heading.
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.artistInfo != null && this.artistInfo.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.artistInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.albumInfo != null && this.albumInfo.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.albumInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.yearInfo != null && this.yearInfo.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.yearInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.shoutcastInfo != null && this.shoutcastInfo.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.shoutcastInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.descriptionInfo != null && this.descriptionInfo.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.descriptionInfo);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; otherwise scrollTo would
                        // act on a view that has not measured its content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast25972.this.infoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch, so every showing of the progress dialog begins
            // a new one.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams are fetched with Loader unless the URI equals lastBadHtml, in
                    // which case empty stream info is shown straight away.
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Podcast25972StreamLoadListener loadListener = new Podcast25972StreamLoadListener(this, audioItem);
                        Loader loader = new Loader(loadListener);
                        this.currentTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                    } else {
                        this.onTrackInfoReady(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    Podcast25972InfoCallback infoCallback = new Podcast25972InfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        this.currentTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // Example: folder "a" and URI "b.mp3" open "a/b.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // A missing asset clears the fetch state and posts
                            // Podcast25972InfoRunnable with the item to the handler.
                            e.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Podcast25972InfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are fetched with
                        // HttpInfoTask.
                        HttpInfoTask httpInfoTask = new HttpInfoTask(infoCallback);
                        this.currentTask = httpInfoTask;
                        httpInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, the progress dialog is removed and the error toasted through
                // the handler after onPrepareDialog returns.
                this.handler.post(new Podcast25972ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is visible only when the service plays this list and a row is current.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean onCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                menuItem.setVisible(onCurrentList && currentIndex != -1);
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the permission type from checkStoragePermission. An empty result array
     * counts as denied. Types map to RingtoneManager types as 3 alarm, 2 notification and 1
     * ringtone. The pending state is cleared for every request code, including ones passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
        }
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status triggers another expansion and SAVED
        // reloads with the 24-hour age; any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Podcast25972_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                this.startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when a fetch is in progress, and onCreate reads it back
        // as null otherwise.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is taken from the live view only while the info dialog is showing; otherwise
        // the key is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.infoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.titleInfo);
        bundle.putString("TrackInfoAlbum", this.albumInfo);
        bundle.putString("TrackInfoArtist", this.artistInfo);
        bundle.putString("TrackInfoYear", this.yearInfo);
        bundle.putString("TrackInfoShoutcast", this.shoutcastInfo);
        bundle.putString("TrackInfoDescription", this.descriptionInfo);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preference is read before binding, so it is current for everything started below.
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        this.bindAudioService();
        // Each binding and each receiver is guarded, so a second onStart without onStop does not
        // bind or register twice. Every filter also requires the DEFAULT category.
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (this.playlistExpandable && !Podcast25972_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheLoadTask != null) {
            this.cacheLoadTask.cancel(true);
            this.cacheLoadTask = null;
        }
        // Unbinding with the requested flag alone also releases a bind whose connection never
        // arrived.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The adapter stops reading the cache before that service is unbound.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSource(null);
        }
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and any spinner is
        // removed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the stored toolbar color unchanged.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles cache broadcasts. Status changes redraw the rows; a finished or already-cached
     * download with AUTOPLAY for a row in this list plays it; a deletion of one of its files shows
     * a toast; a load of this screen's cache file restarts reconciliation; errors show their
     * message, and CANCELLED is ignored.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast25972.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (Podcast25972.this.playlist != null) {
                        index = Podcast25972.this.playlist.indexOfUri(uri);
                    }
                    // Autoplay needs the URI found in this playlist and the AUTOPLAY extra set;
                    // the PLAY intent then uses the row's index.
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false)) {
                        if (Podcast25972.this.audioService != null) {
                            Podcast25972.this.audioService.setPlaylist(Podcast25972.this.playlist);
                            Podcast25972.this.audioService.playerType = 2;
                            Podcast25972.this.audioService.setActive(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, Podcast25972.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                        Podcast25972.this.startService(playIntent);
                        // Binds in case the service was not bound yet, so the screen reaches the
                        // service it just started.
                        Podcast25972.this.bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast25972.this.playlist != null && Podcast25972.this.playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast25972.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
                // Loads of other cache files are ignored.
                if (filename != null && filename.equals("Podcast25972_cache.dat")) {
                    if (Podcast25972.this.cacheLoadTask != null) {
                        Podcast25972.this.cacheLoadTask.cancel(true);
                    }
                    Podcast25972.this.cacheLoadTask = Podcast25972.this.new CacheStatusTask();
                    if (Podcast25972.this.cacheLoadTask != null) {
                        Podcast25972.this.cacheLoadTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = Podcast25972.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast25972.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts only while the service plays this list. State changes redraw
     * rows, position changes update the seek bar and time, errors become status text; text and
     * track changes are ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast25972.this.isServiceOnCurrentPlaylist()) {
                if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast25972.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast25972.this.seekBar == null) Podcast25972.this.seekBar = (SeekBar) Podcast25972.this.findViewById(R.id.seekbar);
                    if (Podcast25972.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
                        // The maximum is reset from the service duration on every broadcast, so a
                        // track change resizes the seek bar.
                        Podcast25972.this.seekBar.setMax(Podcast25972.this.audioService.getDuration());
                        Podcast25972.this.seekBar.setProgress(position);
                        if (Podcast25972.this.timeCurrentView == null) {
                            Podcast25972.this.timeCurrentView = (TextView) Podcast25972.this.findViewById(R.id.time_current);
                        }
                        if (Podcast25972.this.timeCurrentView != null) {
                            Podcast25972.this.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    return;
                } else if (!"com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Podcast25972.this.setStatusText(message);
                    }
                }
            }
        }
    }

    final class CacheStatusTask
            extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        /**
         * True only with a bound cache, a non-empty URI and a file at the cache's path for it.
         */
        private boolean cacheFileExists(String uri) {
            return Podcast25972.this.audioCache != null && uri != null && uri.length() > 0
                    && new File(Podcast25972.this.audioCache.getFilePath(uri)).exists();
        }

        // Brings the cache states in line with the files on disk and the service's playback state
        @Override
        protected final Boolean doInBackground(Void... voids) {
            // The service reference is read once so the loop uses one value even if the field
            // changes while the task runs.
            final AudioService audioService = Podcast25972.this.audioService;
            boolean changed;
            if (Podcast25972.this.playlist != null && Podcast25972.this.audioCache != null) {
                boolean keepCached = CachePreferences.canReadStorage();
                boolean autoDownload = CachePreferences.canWriteStorage();
                if (audioService != null) {
                    boolean onServicePlaylist = Podcast25972.this.playlist.isSameAs(audioService.getPlaylist());
                    // Off the service's playlist, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = onServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int total = Podcast25972.this.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < total && !this.isCancelled(); i++) {
                        AudioItem audioItem = Podcast25972.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (Podcast25972.this.audioCache.contains(uri)) {
                                CacheItem cacheItem = Podcast25972.this.audioCache.getItem(uri);
                                // A downloaded flag is cleared unless canReadStorage holds and the
                                // file exists. Example: an episode marked downloaded whose file
                                // was removed loses the flag.
                                if (cacheItem.downloaded && !(keepCached && this.cacheFileExists(uri))) {
                                    Podcast25972.this.audioCache.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items are downloaded when
                                // canWriteStorage holds; PLAYING or STREAMING states on rows other
                                // than the service's current one become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        Podcast25972.this.audioCache.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!onServicePlaylist || !isCurrent)) {
                                    Podcast25972.this.audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live service, and each of these counts as a change.
                            if (onServicePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        Podcast25972.this.audioCache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        Podcast25972.this.audioCache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    Podcast25972.this.audioCache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int total = Podcast25972.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < total && !this.isCancelled(); i++) {
                        AudioItem audioItem = Podcast25972.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (Podcast25972.this.audioCache.contains(uri) && Podcast25972.this.audioCache.getItem(uri).downloaded
                                    && !(keepCached && this.cacheFileExists(uri))) {
                                Podcast25972.this.audioCache.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (Podcast25972.this.playlist != null) {
                    AudioCacheService service = Podcast25972.this.audioCache;
                }
                // With no playlist or no cache nothing is changed.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && result && Podcast25972.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast25972.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded list replaces the current one, is synced with the
     * service, shown and saved again; a list that could not be loaded triggers an expansion; an
     * expanded list is applied the same way but not saved here; an ERROR_EXPANDING status removes
     * the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when a service exists and either has
                // no list or plays the same source as the old list.
                boolean serviceMatches = !(Podcast25972.this.audioService == null
                        || Podcast25972.this.audioService.getPlaylist() != null && !Podcast25972.this.audioService.getPlaylist().isSameAs(Podcast25972.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = Podcast25972.this.getPlaybackOrder();
                // The result is read from the manager's static slot, repeat is reset to OFF and
                // the current order is kept.
                Playlist loadedPlaylist = Podcast25972_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast25972.this.playlist = loadedPlaylist;
                    Podcast25972.this.playlist.repeatMode = repeatMode;
                    Podcast25972.this.playlist.playbackOrder = playbackOrder;
                    Podcast25972.this.syncWithService(Podcast25972.this.playlist);
                    Podcast25972.this.updateAdapter();
                    // The loaded list is written back to the same file right away.
                    Podcast25972.this.savePlaylistFile();
                    if (serviceMatches) {
                        Podcast25972.this.audioService.setPlaylist(Podcast25972.this.playlist);
                        Podcast25972.this.audioService.playerType = 2;
                    }
                    Podcast25972.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast25972.this.expandPlaylist();
            } else if ("com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatches = !(Podcast25972.this.audioService == null
                        || Podcast25972.this.audioService.getPlaylist() != null && !Podcast25972.this.audioService.getPlaylist().isSameAs(Podcast25972.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = Podcast25972.this.getPlaybackOrder();
                Playlist loadedPlaylist = Podcast25972_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast25972.this.playlist = loadedPlaylist;
                    Podcast25972.this.playlist.repeatMode = repeatMode;
                    Podcast25972.this.playlist.playbackOrder = playbackOrder;
                    Podcast25972.this.syncWithService(Podcast25972.this.playlist);
                    Podcast25972.this.updateAdapter();
                    if (serviceMatches) {
                        Podcast25972.this.audioService.setPlaylist(Podcast25972.this.playlist);
                        Podcast25972.this.audioService.playerType = 2;
                    }
                    Podcast25972.this.supportInvalidateOptionsMenu();
                }
                // The spinner is removed after an expansion even when no playlist was returned.
                Podcast25972.this.hideProgress();
            } else if (!"com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Podcast25972.this.hideProgress();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app668938.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
