/*
 * Shows a podcast episode list in a RecyclerView and keeps it in step with a bound audio playback
 * service and a bound audio cache service. Playlists come from Podcast25970_PlaylistManager
 * through LOAD, EXPAND and SAVE service intents and come back as broadcasts that
 * PlaylistManagerReceiver turns into the `playlist` field, the adapter contents and the service's
 * list. Row context menus, transport buttons and options menu items become intents or direct calls
 * on the two services. Setting a ringtone, notification or alarm sound runs through a
 * system-settings grant and then a storage grant, with the pending request parked in two fields
 * between callbacks. onStart binds the services and registers the receivers, and onStop undoes
 * them, while a background CacheCleanupTask reconciles cache entries with files on disk and the
 * live playback state.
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
import android.content.res.AssetManager;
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

public class Podcast25970 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * True only when both the service and the local list exist and the service holds a list that
     * Playlist.isSameAs calls the same as this one. It decides whether prev and next go to the
     * service or only move the local cursor. It also gates every broadcast handled by
     * AudioServiceReceiver.
     */
    private boolean isPlayingOwnPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 (API 23) the user must grant system-settings write access on a system
     * screen, so the answer is read from Settings.System.canWrite. Earlier versions need no
     * runtime grant, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * One click listener serves both OK and Cancel, so callers must branch on the button constant.
     * The cancel listener is needed as well because a back press or an outside tap dismisses the
     * dialog without calling the click listener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * This is the storage step of the set-as-sound chain, reached once system settings may be
     * written. The type and row are stored first so that onRequestPermissionsResult can finish the
     * job after the system dialog. The local type constant is also used as the permission request
     * code, which is how onRequestPermissionsResult tells ringtone, notification and alarm
     * requests apart.
     */
    private void checkPermissionAndSave(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingItemId = position;

        int check =
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            // This returns true after an earlier refusal that did not include "don't ask again".
            // In that case an explanation dialog runs first, and only its OK button asks the
            // system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked pendingPermissionType is reused as the
                                        // request code, and the row stays in pendingItemId until
                                        // the grant result arrives.
                                        ActivityCompat.requestPermissions(Podcast25970.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through to default.
                                    default:
                                        // Declining clears the parked request so that a later
                                        // permission or settings result cannot act on a stale row.
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the explanation is handled the same way as declining
                                // it.
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation is due, so the system dialog is requested directly with the type
                // as the request code. The row stays parked for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The permission is already held, so the local type is mapped to its RingtoneManager
            // type and saved at once. For example, NOTIFICATION_TYPE_DEFAULT (2) becomes
            // RingtoneManager.TYPE_NOTIFICATION. Any other value saves nothing.
            switch (ringtoneType) {
                case RINGTONE_TYPE_DEFAULT:
                    saveToRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE_DEFAULT:
                    saveToRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE_DEFAULT:
                    saveToRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has been handled, so both markers go back to -1. -1 is the "nothing
            // pending" value that onActivityResult checks before resuming.
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * This is the first step when the app may not write system settings. After the user confirms,
     * the system screen for this package opens. onActivityResult then matches
     * WRITE_SETTINGS_REQUEST and, if the grant is now present, continues to checkPermissionAndSave
     * with the parked type and row.
     */
    private void requestSettingsPermission(final int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingItemId = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names the app whose write-settings toggle the
                                // system screen shows.
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app668938"));
                                // The outcome is judged in onActivityResult by calling
                                // canWriteSettings again, not by the result code.
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through to default.
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * The mode is applied in three places: the bound service, the local list, and shared
     * preferences under REPEAT_MODE as the enum name, for example "ALL_TRACKS". A null or empty
     * message skips the toast, which is how the options-menu choices call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev245803.app668938.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the method
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // A single Toast is created lazily and reused, so repeated taps replace its text
                // instead of queueing more toasts.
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

    /**
     * AudioService has no order setter; it shares the playlist object, so setting the order on
     * the playlist is enough.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
        // Without a list the chosen order is not kept anywhere, and getPlayOrder then falls back
        // to the service's order or SEQUENTIAL.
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
     * Builds the share text by wrapping "title (artist, album, date) uri" in the listening_to
     * string. Each part in parentheses appears only if it is non-empty, and the year is parsed by
     * DateParser and formatted as an abbreviated date. For example, title "Ep 1", album "S2", no
     * artist, no year and uri "ep1.mp3" give "Ep 1 (S2) ep1.mp3". An item with no title uses only
     * its uri. A null item passes an empty argument to listening_to.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist, haveAlbum, haveYear;

                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);

                // The first part present starts without a separator and each later one is prefixed
                // with ", ". So album plus year with no artist gives "(album, date)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL |
                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL |
                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL |
                                DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }

                // title already holds the non-empty item title here, so a space always separates
                // it from the uri.
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
            } else {
                // Untitled items fall back to the raw uri. An empty or null uri leaves title as
                // "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * This is set only in audioConnection.onServiceConnected and cleared in onDestroy. Most paths
     * check it for null before use because commands can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * This is set when cacheConnection connects. It is read by the context menu, playTrack, the
     * adapter and the cleanup task.
     */
    private AudioCacheService cacheService;
    /**
     * The list shown by the adapter and handed to the audio service. It can be replaced by the
     * service's own instance on connect, or by a reloaded list from the playlist manager.
     */
    private Playlist playlist;
    /**
     * The bound flags become true in onServiceConnected. The binding flags mark a bindService call
     * still in flight, so onStart does not bind twice and onStop still unbinds before the
     * connection arrives.
     */
    private boolean serviceBound, cacheBound;
    private boolean serviceBinding, cacheBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * This menu item carries the spinner action view. It is null until onCreateOptionsMenu runs,
     * which is why showRefreshProgress may only record progressPending.
     */
    private MenuItem refreshItem;
    /**
     * True when the track resource arrays describe a list that the playlist manager must expand
     * and store, rather than one built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Marks a spinner request made before refreshItem existed. onCreateOptionsMenu honours it, and
     * it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable lists and restored from
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 once and then
     * clears the flag.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    /**
     * The display rotation read in onCreate. -1 means it has not been read.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Each ringtone, notification, alarm and share case in onContextItemSelected checks its flag
     * before doing anything. canShare also decides whether the share row appears in the context
     * menu, and canShareAction whether the share action appears in the toolbar.
     */
    private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false;
    private boolean canShare = false, canShareAction = false;
    /**
     * These two fields carry one set-as-sound request through the permission dialogs and the
     * system settings round trip. -1 in either means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;

    // Toggles the elapsed time label on and off.
    private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
        // Each run shows the elapsed-time label if the flag is set and hides it otherwise, then
        // flips the flag, so consecutive runs alternate.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The content view of the track info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo and the track* strings hold the info dialog's content. onSaveInstanceState
     * writes them and onCreate reads them back, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Declared volatile so reads see writes made on other threads. hasNewHtml compares a track uri
     * against it.
     */
    volatile String lastHtml;
    /**
     * The vertical scroll offset of the info dialog. It is reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * pendingItem is the track whose details are being fetched, and pendingTask is the cancelable
     * fetch. Both are cleared when results arrive or when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    Cancelable pendingTask;

    /**
     * The order comes from the local list first, then from the bound service, and otherwise
     * defaults to SEQUENTIAL. For example, with no list yet and a service set to SHUFFLE, SHUFFLE
     * is returned.
     */
    private Playlist.PlaybackOrder getPlayOrder() {
        Playlist.PlaybackOrder playOrder = null;

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlaybackOrder();
            } else {
                playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted, and any
     * other value throws IllegalArgumentException. Callers must therefore pass the RingtoneManager
     * constants, not the local *_TYPE_DEFAULT values.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Checks everything before handing work to SetRingtoneService: external storage is mounted, a
     * list exists, the row is valid, the item is not a live stream, and for the ringtone type a
     * phone radio is present. Each failed check shows a long toast instead. The service receives
     * the item, the list's folder and the RingtoneManager type as extras.
     */
    private void saveToRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream is refused with a message naming the chosen sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // This defaults to true when no telephony service is returned. Only a
                        // device reporting PHONE_TYPE_NONE is refused.
                        boolean gsmAvailable = true;

                        if (telephonyManager != null) {
                            gsmAvailable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }

                        // Only the ringtone type needs phone capability. Notification and alarm
                        // sounds go ahead on devices without a phone radio.
                        if (!gsmAvailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The cleanup task currently tracked. Every place that starts a new one first cancels the
     * previous one, so at most one tracked task is still running.
     */
    private Podcast25970.CacheCleanupTask cacheTask;

    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;
    private int toolbarColor;
    private int textColor = -536870913;
    private int subtitleTextColor = -536870913;
    int themeColor = -1;
    /**
     * Read from preferences on each onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Static, so it is shared by all instances of this activity. isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    /**
     * Static and false here. When false, onCreateContextMenu offers no download actions.
     */
    private static boolean downloadEnabled = false;
    private CacheSource cacheSource;
    /**
     * Runs on the UI thread.
     */
    private final Handler handler = new Handler();

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition reports -1 when no position is known. The label then shows
                    // "0:00", and the seek bar is passed -1, which SeekBar clamps to 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showElapsedTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        showElapsedTime("0:00");
                    }
                    // The runnable reschedules itself on the seek bar only while the service is
                    // playing. After a pause or stop the updates end until something posts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A value of -1 means no colour was supplied, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbIndex, int swatchIndex) {
        if (rgbIndex != -1) {
            toolbarColor = rgbIndex;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent check passes this activity and the "material" key to the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Intentionally does nothing when the user leaves the app, so no extra pause or save happens
     * at this point.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the list, restores dialog and menu state from the bundle, and then picks how to
     * obtain the playlist. If the manager is idle and the resources need expanding, a cached load
     * is requested. If no expansion is needed, the list is built from resource arrays at once. If
     * the manager is busy, the activity waits for its broadcast and shows the spinner while it
     * expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25970_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1 and is filled once from ActivityIds. It is later used for the
        // fallback share text.
        if (themeColor == -1) {
            themeColor = ActivityIds.getIndex(this);
        }

        boolean haveTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running counts as track info in use, even if the dialog itself was
            // not open yet.
            haveTrackInfo = pendingItem != null ? true : showingTrackInfo;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last status line after recreation. showStatus also looks the title
                // view up again.
                showStatus(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            haveTrackInfo = false;
        }

        // Every creation starts with no pending auto-play of track 0.
        refreshPending = false;

        if (!Podcast25970_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackTypesId = R.array.Podcast25970_track_types;
            int trackFilesId = R.array.Podcast25970_track_files;
            playlistExpandable = Playlist.isExpandable(this, trackTypesId, trackFilesId);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the largest cache age passed for a fresh start with no
                // info dialog. After recreation with the info dialog open or a fetch pending, 0 is
                // passed instead.
                long maxCacheTime = (!showingTrackInfo && !haveTrackInfo) ?
                        86400000L : 0L;
                startPlaylistLoad(maxCacheTime);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This path names where the list lives. It is the same path refreshPlaylist gives
                // the shell list.
                expander.path = "Podcast25970/podcast_playlist_668938_245803_25970";
                expander = expander.fromResources(this, R.array.Podcast25970_track_files,
                        R.array.Podcast25970_track_titles, R.array.Podcast25970_track_descriptions,
                        R.array.Podcast25970_track_types);
                // Manual fill with repeat OFF and the resolved order. The saved REPEAT_MODE
                // preference is not read here.
                expander.fillMode = Playlist.FillMode.MANUAL;
                expander.playbackOrder = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25970_Episode";
                playlist = expander.build();
                // The list is built synchronously, so the adapter is filled without waiting for a
                // broadcast.
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags must be computed here. After recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                int trackTypesId = R.array.Podcast25970_track_types;
                int trackFilesId = R.array.Podcast25970_track_files;
                boolean canExpand = Playlist.isExpandable(this, trackTypesId, trackFilesId);
                needRefreshAction = playlistExpandable = canExpand;
            }

            // Only an expansion in progress shows the spinner. A plain load ends with a
            // PLAYLIST_LOADED broadcast that needs none.
            if (Podcast25970_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once per creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Two managed dialogs are built here. The track info dialog clears showingTrackInfo on OK or
     * cancel, so it is not reopened after recreation. The progress dialog aborts the running fetch
     * on cancel. Their content is set in onPrepareDialog, which for the progress dialog also
     * starts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch is running. removeDialog discards the
                        // dialog so the next showDialog builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The text is stored in statusText so onSaveInstanceState can keep it. The view is looked up
     * lazily because onStop and playTrack drop the cached reference.
     */
    private void showStatus(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily and cached. A missing view skips the update.
     */
    private void showElapsedTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Fills the info dialog fields. With non-empty stream info, the current song is added after a
     * blank line and a status block is built: online or offline from streamStatus, then listener
     * counts, peak, maximum and bitrate, one per line. For example, title "Live" and song "Tune"
     * give "Live", a blank line, then "Tune". Artist, album and year are always cleared, and the
     * description comes from the track.
     */
    private void fillTrackInfo(AudioItem track, StreamInfo shoutCastInfo) {
        // StreamInfo.empty() is compared by reference and marks "no stream details".
        if (shoutCastInfo != null && shoutCastInfo != StreamInfo.empty()) {
            String line = System.getProperty("line.separator");
            if (shoutCastInfo.getCurrentSong().length() > 0) {
                trackTitle = track.title + line + line + shoutCastInfo.getCurrentSong();
            } else {
                trackTitle = track.title;
            }
            trackShoutcast = "" +
                    (shoutCastInfo.streamStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + line +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutCastInfo.currentListeners),
                            Integer.valueOf(shoutCastInfo.uniqueListeners)) + line +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutCastInfo.peakListeners)) + line +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutCastInfo.maxListeners)) + line +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutCastInfo.bitrate));
        } else {
            trackTitle = track.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = track.description;
    }

    /**
     * Called when a fetch completes. Everything that touches dialogs is posted to the UI-thread
     * handler. The pending markers are cleared first, so a later cancel has nothing left to abort.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo shoutCastInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded, and the scroll offset is reset so a new
                    // track's details open at the top.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    fillTrackInfo(track, shoutCastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG_ID);

                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastHtml. A live stream whose uri equals
     * lastHtml skips the loader and shows empty stream info.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null && !uri.equals(lastHtml));
    }

    /**
     * Opens the episode screen for the tapped row. The list is handed over through the static
     * holder in Podcast25970_PlaylistManager, while the intent carries only the index. The start
     * goes through AdManager.launch with an AdLauncher wrapping the intent. Negative indices are
     * ignored.
     */
    @Override
    public final void onItemClick(int currentIndex) {
        if (currentIndex >= 0) {
            Intent intent = new Intent(this, Podcast25970_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentIndex);
            Podcast25970_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.launch(this, new AdLauncher(this, intent));
        }
    }

    /**
     * Builds the per-row menu. Each entry's group id is the action and its item id is the row
     * index, which onContextItemSelected reads back. Remote items not yet downloaded get download
     * and stream actions chosen from their cache state. Other items get play, pause and stop
     * chosen from the list's playbackState. Without a bound cache service only the share entry can
     * be added.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int currentIndex) {
        boolean onCurrentTrack = false;

        if (playlist != null && playlist.isValidIndex(currentIndex)) {
            AudioItem item = playlist.getItem(currentIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This branch covers items that still have to come from the network.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !cacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state;
                        // Downloads are offered only when the uri is not queued, downloading,
                        // downloaded or playing. For example, state STOPPED allows a download and
                        // state QUEUED hides it.
                        boolean downloadable = cacheService != null
                                && (state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            // While the item is streaming, download-and-play is left out but plain
                            // download is still offered.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXTMENU_DOWNLOAD_AND_PLAY, currentIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXTMENU_DOWNLOAD, currentIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    if (cacheService != null
                            && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXTMENU_CANCEL_DOWNLOAD, currentIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream appears unless the uri is already streaming, downloading, downloaded
                    // or playing.
                    boolean streamable = cacheService != null
                            && (streamState = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (streamable) {
                        menu.add(CONTEXTMENU_STREAM, currentIndex, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // A row is the current track only when the service holds this list and the row
                    // is the list's current index.
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(currentIndex)) {
                        onCurrentTrack = true;
                    }
                    if (onCurrentTrack &&
                            audioService.isPlaying()) {
                        menu.add(CONTEXTMENU_PAUSE, currentIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (onCurrentTrack &&
                            (audioService.isPlaying() ||
                             audioService.isPaused())) {
                        menu.add(CONTEXTMENU_STOP, currentIndex, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXTMENU_REWIND, currentIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getSavedPosition(item.uri) > 0) {
                        menu.add(CONTEXTMENU_REWIND, currentIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(currentIndex)) {
                        onCurrentTrack = true;
                    }

                    // This branch uses the list's own playbackState. For example, a current row in
                    // Preparing gets Play, Pause and Stop, while a current row in Stopped gets
                    // only Play.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (!onCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXTMENU_PLAY, currentIndex, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (onCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXTMENU_PAUSE, currentIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXTMENU_STOP, currentIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXTMENU_REWIND, currentIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getSavedPosition(item.uri) > 0) {
                        menu.add(CONTEXTMENU_REWIND, currentIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXTMENU_DELETE, currentIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (canShare) {
                menu.add(CONTEXTMENU_SHARE, currentIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * These are the context-menu group ids, which double as action codes. The values only need to
     * be distinct from each other.
     */
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_SET_RINGTONE = 1;
    private static final int CONTEXTMENU_SET_NOTIFICATION = 2;
    private static final int CONTEXTMENU_SET_ALARM = 3;
    private static final int CONTEXTMENU_SHOW_METADATA = 6;
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_DOWNLOAD = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_STREAM = 14;
    private static final int CONTEXTMENU_PLAY = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_REWIND = 18;
    private static final int CONTEXTMENU_DELETE = 19;

    /**
     * The group id selects the action and the item id is the row index set in onCreateContextMenu.
     * An id of -1 and any unknown group are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int currentIndex = item.getItemId();

        if (currentIndex != -1) {
            Intent intent;
            handled = true;

            switch (item.getGroupId()) {
                case CONTEXTMENU_SET_RINGTONE:
                    if (canSetRingtone) {
                        // The settings grant is checked first. When it is missing,
                        // requestSettingsPermission parks the request and onActivityResult resumes
                        // it with the storage step.
                        if (canWriteSettings()) {
                            checkPermissionAndSave(RINGTONE_TYPE_DEFAULT, currentIndex);
                        } else {
                            requestSettingsPermission(RINGTONE_TYPE_DEFAULT, currentIndex);
                        }
                    }
                    break;
                case CONTEXTMENU_SET_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            checkPermissionAndSave(NOTIFICATION_TYPE_DEFAULT, currentIndex);
                        } else {
                            requestSettingsPermission(NOTIFICATION_TYPE_DEFAULT, currentIndex);
                        }
                    }
                    break;
                case CONTEXTMENU_SET_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            checkPermissionAndSave(ALARM_TYPE_DEFAULT, currentIndex);
                        } else {
                            requestSettingsPermission(ALARM_TYPE_DEFAULT, currentIndex);
                        }
                    }
                    break;
                case CONTEXTMENU_SHARE:
                    if (canShare) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(currentIndex);
                            if (track != null) {
                                String trackTitle = describeItem(track);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            ActivityIds.getName(this, themeColor));
                                }

                                // ACTION_SEND with plain text lets the user pick any app that
                                // accepts shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
                case CONTEXTMENU_SHOW_METADATA:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(currentIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            // The track is parked before showDialog, because onPrepareDialog reads
                            // pendingItem to start the fetch for the progress dialog.
                            pendingItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(currentIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // With the cache bound, the download is requested directly.
                                // Otherwise an intent goes to AudioCacheService, and its
                                // DOWNLOADED broadcast carrying AUTOPLAY true makes
                                // AudioCacheServiceReceiver start playback.
                                cacheService.download(track.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXTMENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(currentIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // This is the same as download-and-play but without playback
                                // afterwards: the fallback intent sets AUTOPLAY to false.
                                cacheService.download(track.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXTMENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(currentIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case CONTEXTMENU_STREAM:
                    // Stream and play both go through playTrack, which picks up any saved resume
                    // position from the cache.
                    playTrack(currentIndex);
                    break;
                case CONTEXTMENU_PLAY:
                    playTrack(currentIndex);
                    break;
                case CONTEXTMENU_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(currentIndex)) {
                        // The service is marked active with the player type used throughout this
                        // activity before the pause intent is sent. The action only applies when
                        // this row is the service's current track.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case CONTEXTMENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(currentIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case CONTEXTMENU_REWIND:
                    if (audioService != null && playlist != null) {
                        // For the playing row, the service seeks to 0 and the cached resume
                        // position is cleared. For any other row, only the cached position is
                        // cleared, which needs the cache. The adapter is redrawn when either
                        // happened so the row shows the reset.
                        boolean onCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrent(currentIndex);
                        boolean changed = false;
                        if (onCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(currentIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(currentIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXTMENU_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(currentIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                // Deletion is confirmed by a DELETED broadcast, which
                                // AudioCacheServiceReceiver shows as a toast when the uri belongs
                                // to this list.
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the options menu. The share item is kept as an always-shown icon only when
     * canShareAction is set. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested earlier is applied now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (canShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater, the menu and a flag, and its result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * "Go to current track" is shown only when the service holds this list and has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean onCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(onCurrentTrack && currentIndex != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded by its flag or by
     * a null check, so repeated starts do not bind or register twice, and onStop undoes each of
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preference is read again on every start, so changes made in the preferences screen
        // apply on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // Bind cache service.

        if (!cacheBound && !cacheBinding) {
            // The flag is set before bindService, so another onStart before the connection arrives
            // does not bind again.
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

    }

    /**
     * For expandable lists, resumes ads and catches up with the manager's stored status. An
     * EXPANDED status starts a new expansion. A SAVED status reloads the saved file if it is less
     * than 24 hours (86400000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Podcast25970_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxCacheTime = 86400000L;
                startPlaylistLoad(maxCacheTime);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels cleanup,
     * unbinds both services, and unregisters all receivers. It also drops cached views and hides
     * the spinner, so the next onStart starts from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast25970_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Earlier cleanup tasks are cancelled when replaced, so only the latest can still be running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service.
        if (serviceBound || serviceBinding) {
            // The unbind also runs while binding is still in flight. Both flags are reset so
            // onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter stops reading cache state before the cache service is unbound.
            adapter.setCacheSource(null);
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

        // Dropping these references makes the lazy lookups find the views again after restart.
        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending, so a spinner appears again only if one is requested
        // anew.
        hideRefreshProgress();
    }

    /**
     * Asks the playlist manager to expand the resource track list and save the result. A shell
     * list carrying path, fill mode, order, repeat mode and detail activity is placed in the
     * manager's static slot before the service starts. The resource ids and the file name travel
     * as extras. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast25970_PlaylistManager.class);

        String path = "Podcast25970/podcast_playlist_668938_245803_25970";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = path;
        expander.fillMode = Playlist.FillMode.MANUAL;
        expander.playbackOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25970_Episode";

        Podcast25970_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25970_track_files);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25970_track_titles);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25970_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25970_track_types);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
                "Podcast25970_playlist.json");
        // This extra asks the manager to write the expanded list to the JSON file.
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter only once. Later calls swap the list, and the cache if it is bound, into
     * the existing adapter. The view then scrolls to listIndex, which savePlaylistState wrote and
     * which defaults to 0. If refreshPending is set, track 0 is started.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new com.mivorio.dev245803.app668938.PlaylistAdapter(
                        this,
                        this,
                        this,
                        this.playlist,
                        this.cacheService,
                        R.layout.podcast_list_row_podcast25970));
            } else {
                PlaylistAdapter adapter =
                  (com.mivorio.dev245803.app668938.PlaylistAdapter) (recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    if (cacheService != null) {
                        adapter.setCacheSource(cacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean onCurrentTrack = playlist.isSameAs(audioService.getPlaylist());

                // Track 0 starts when the service is stopped, or paused on a different list. A
                // service paused on this same list is left alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !onCurrentTrack)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Saves the current list to the JSON file through the playlist manager, using the same static
     * handoff as refreshPlaylist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast25970_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
                "Podcast25970_playlist.json");
        Podcast25970_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Writes the dialog, track info, menu and status fields that onCreate reads back. The scroll
     * offset is stored only while the info dialog is showing. Otherwise no offset is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            // The parcelled pending item lets a recreated progress dialog start the fetch again in
            // onPrepareDialog.
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are written on every pause, so refreshAdapter can
        // restore the list position later.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, the artist, album, year,
     * stream and description sections each show their heading, divider and text only when the text
     * is non-empty; otherwise all three are set to GONE. For the progress dialog it starts the
     * fetch that suits the item: Loader for live streams, AssetInfoTask for assets and
     * HttpInfoTask for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView, lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the "no title" string instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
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

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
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

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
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

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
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

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. Before layout the
                            // content height is unknown and the offset would not apply.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem track = pendingItem;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    // The loader is started only for a uri that differs from lastHtml. The
                    // listener class receives its result and passes it on.
                    if (hasNewHtml(track.uri)) {
                        pendingItem = track;

                        Loader task = new Loader(new Podcast25970StreamLoadListener(this, track));
                        pendingTask = task;
                        task.execute(new String[] { track.uri });
                    } else {
                        // Stream info for this uri is already known, so the dialog opens directly
                        // with empty stream info.
                        showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    pendingItem = track;

                    Podcast25970InfoCallback infoListener = new Podcast25970InfoCallback(this, track);

                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        pendingTask = task;
                        try {
                            AssetManager assets = getAssets();
                            String filename = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the list's folder. For example, folder
                            // "audio" and uri "ep1.mp3" open "audio/ep1.mp3". A null or empty
                            // folder keeps the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = assets.openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the pending markers are cleared and
                            // Podcast25970InfoRunnable for the track is posted to the UI handler.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast25970InfoRunnable(this, track));
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(infoListener);
                        pendingTask = task;
                        task.execute(new String[] { track.uri });
                    }
                }
            } else if (handler != null) {
                // A prepare call with no parked item posts Podcast25970ErrorRunnable instead of
                // fetching.
                handler.post(new Podcast25970ErrorRunnable(this));
            }
        }
    }

    /**
     * Maps the transport buttons to service intents. Play hands the list to the service and passes
     * its current index. Prev and next go to the service only when it plays this list; otherwise
     * they move the local cursor and redraw. The shuffle indicator toggles the order, and the
     * repeat indicator cycles the mode, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingOwnPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingOwnPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                String message;

                if (getPlayOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    setPlaybackOrder(playOrder, message);
                } else {
                    Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    setPlaybackOrder(playOrder, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing list or mode counts as OFF. So the first tap gives ONE_TRACK, then
                // ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The grant is judged by calling canWriteSettings again, not by the result code. When it is
     * granted and a request is parked, the flow continues with the storage step. When it is not,
     * the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingItemId != -1) {
                    checkPermissionAndSave(pendingPermissionType, pendingItemId);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the toolbar actions. Refresh saves the scroll state and starts an expansion.
     * Go-to-current opens the episode screen only when the service plays this list and has a
     * current index. Items whose id matches nothing here, or whose branch leaves handled false, go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.refresh) {
            savePlaylistState();
            refreshPlaylist();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            if (playlist != null && audioService != null) {
                boolean onCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (onCurrentTrack && currentIndex != -1) {
                    Intent intent = new Intent(this, Podcast25970_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast25970_PlaylistManager.setCurrentPlaylist(this.playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            handled = true;
        } else if (id == R.id.share) {
            String trackTitle = "";

            // With an active service, the share text is its now-playing text, unless that is the
            // "no track" string, followed by the current item's uri. For example, "Ep 3" and
            // "ep3.mp3" give listening_to("Ep 3") + " ep3.mp3". Otherwise describeItem of the
            // list's current item is used.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                trackTitle = describeItem(audioItem);
            }

            // An empty result falls back to "listening to" plus this activity's name.
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to,
                        ActivityIds.getName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

            startActivity(intent);
            handled = true;
        } else if (id == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SHUFFLE;
            setPlaybackOrder(playOrder, null);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            setPlaybackOrder(playOrder, null);
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat choices need a list. Without one, handled stays false and the superclass
            // decides.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An unfinished fetch is cancelled so its listener does not post to a destroyed activity.
        // The service reference is dropped here, while unbinding already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised when the activity is about to hand over a non-configuration instance,
        // and onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than the given age. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * refreshPlaylist.
     */
    private void startPlaylistLoad(long maxCacheAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast25970_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME",
                "Podcast25970_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAgeMillisecs);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceRef.
            ServiceBinder mb = (ServiceBinder) binder;
            audioService = (AudioService) mb.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds a non-empty list that is the same as this one,
                    // the activity adopts the service's instance, so both sides share one object.
                    // This sharing is what lets setPlaybackOrder change only the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Switched display to the service's playlist.

                        PlaylistAdapter adapter =
                                (com.mivorio.dev245803.app668938.PlaylistAdapter) (recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // When the service has no list, or an empty one, it is given this list. A
                    // non-empty service list that is a different list is left untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // The cleanup task is restarted so cache states reflect the now-known playback
                // state.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheCleanupTask();
                if (cacheTask != null) {
                    cacheTask.execute(new Void[0]);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The menu is rebuilt even when there is no list, so onPrepareOptionsMenu re-evaluates
            // "go to current track".
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private void startAudioService() {
        // Both boots and rotations will trigger this.

        if (!serviceBound && !serviceBinding) {
            // The flag is set before binding, so repeated starts or later playTrack calls do not
            // issue a second bind while one is in flight.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Moves the list cursor to the row, takes the item from the adapter, hands the list to the
     * service, and sends PLAY with the index. A cached resume position of 0 or more is sent as
     * SEEK_TO: a saved 0 sends SEEK_TO 0, while -1 sends none. Nothing is sent when the adapter
     * has no item or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int resumePos = cacheService.getSavedPosition(track.uri);
                if (resumePos >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", resumePos);
                }
            }
            startService(intent);
            // The cached title view is dropped so the next status update looks it up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent itself is reused for binding.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    private ServiceConnection cacheConnection;

    /**
     * Bind cache service.
     */

    {
        // On connect, the cache file "Podcast25970_cache.dat" is loaded and the service is marked
        // active if it is playing this list. The adapter then receives the cache, and the cleanup
        // task restarts.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                           IBinder binder) {
                ServiceBinder mb = (ServiceBinder) binder;
                cacheService = (AudioCacheService) mb.serviceRef.get();
                cacheBound = true;

                // Restore cache.
                cacheService.loadCache("Podcast25970_cache.dat");

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheSource(cacheService);
                }

                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheCleanupTask();
                if (cacheTask != null) {
                    cacheTask.execute(new Void[0]);
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // On disconnect the adapter stops reading cache state. The cacheService field
                // keeps its last reference.
                cacheBound = false;
                cacheSource = null;

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheSource(null);
                }
            }
        };
    }

    /**
     * True only when the cache is bound, the uri is non-empty, and a file exists at the cache's
     * path for that uri. The cleanup task calls it from its background thread.
     */
    private boolean isDownloaded(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Runs on a background thread over the whole playlist and stops early when cancelled. It
     * resets downloaded entries with no file and queues downloads. Only the track now playing from this
     * same list keeps PLAYING or STREAMING, and every other such entry becomes STOPPED. It then
     * records the live state of the playing track. It returns whether anything changed, and the
     * adapter is redrawn on the UI thread only then and only if the task was not cancelled.
     */
    final class CacheCleanupTask extends AsyncTask {
        public CacheCleanupTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The service reference is copied once, so the whole loop sees the same value even if
            // the field changes on the UI thread.
            final AudioService audioService = Podcast25970.this.audioService;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // keepCached comes from canReadStorage and autoDownload from canWriteStorage. Both
                // are read once per run.
                boolean keepCached = CachePreferences.canReadStorage();
                boolean autoDownload = CachePreferences.canWriteStorage();

                if (audioService != null) {
                    boolean onCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (onCurrentList) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        // For another list, every item is compared with an empty item, so no row
                        // counts as now playing.
                        currentTrack = AudioItem.empty();
                    }

                    int total = playlist.size();
                    AudioItem item;
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean nowPlaying = item.isSameAs(currentTrack);

                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A downloaded entry is kept only when keepCached is on and its file
                                // exists on disk. For example, a downloaded entry with keepCached on
                                // but no file is reset.
                                if (cacheItem.downloaded &&
                                        (!keepCached || !isDownloaded(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are downloaded only when autoDownload is on and
                                // the item is remote and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!onCurrentList || !nowPlaying) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Only the playing row gets a live state. Playing while streaming
                            // gives STREAMING, playing otherwise gives PLAYING, and paused gives
                            // PAUSED. A stopped service leaves the row's state as the earlier
                            // steps set it.
                            if (onCurrentList && nowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only downloaded entries are reset. Playback
                    // states are left alone.
                    int total = playlist.size();
                    // Same file check as above but without the audio service: only downloaded
                    // entries are reset, and playback states are left alone.
                    AudioItem item;
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded
                                    && (!keepCached || !isDownloaded(uri))) {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
            }

            // The result is boxed because the raw AsyncTask returns an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // The adapter is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the audio service's broadcasts and ignores all of them unless the service plays
     * this list. STATE_CHANGED redraws the list. POSITION_CHANGED sets the seek bar maximum from
     * the service's duration and moves the bar and the time label. ERROR shows the message in the
     * title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingOwnPlaylist also checks audioService for null, so the branches below can
            // call it directly.
            if (!isPlayingOwnPlaylist()) return;

            if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop clears the seek bar, so it is looked up again here.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    showElapsedTime(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }


    }

    /**
     * Handles the cache service's broadcasts. STATUS_CHANGE redraws the list. DOWNLOADED and
     * ALREADY_IN_CACHE may start playback. DELETED shows a toast. LOADED for this activity's cache
     * file restarts cleanup. ERROR toasts a non-empty message.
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
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                boolean autoPlay = false;
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        // Only uris found in this list count. -1 means the download belongs
                        // elsewhere and nothing is played.
                        index = playlist.indexOfUri(uri);
                    }
                    if (index != -1) {
                        autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }

                            // The play intent is built by hand with the PLAY action, so it works
                            // even when audioService is still null. startAudioService then binds
                            // if binding has not started.
                            Intent playIntent =
                                    new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY",
                                            null,
                                            Podcast25970.this,
                                            AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(uri) != -1) {
                            Toast.makeText(Podcast25970.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
                // Loads of other cache files are ignored. Only this file restarts the cleanup and
                // redraws.
                if (filename != null && filename.equals("Podcast25970_cache.dat")) {
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheCleanupTask();
                    if (cacheTask != null) {
                        cacheTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast25970.this,
                            message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }


    }

    /**
     * Shows the indeterminate spinner on the refresh item if it exists. Otherwise it records the
     * request in progressPending, which onCreateOptionsMenu applies later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            // Removing the action view returns the refresh item to its normal icon. The pending
            // request is cleared in either case.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
     * list's playback state name and current index. For example, a list scrolled so row 7 is the
     * first complete row stores listIndex 7, and refreshAdapter scrolls back there.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the reloaded playlist to the service, keeping its current track
    // and playback state where the service was already playing this list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service has no list, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The playlist data is loaded before lists are compared.
                Playlist.ensureLoaded();

                // When the service list does not match the activity's list, the handover proceeds
                // only if it is the same list as the new one. Otherwise the service keeps playing
                // its own list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The current index is recomputed when the service list has none, or when its
                    // current item differs from the service's current item. The item is then
                    // searched in the new list, first by identity and then by uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's state is copied into the new list, so rows show the right playback
                // state after a reload.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Takes playlist results from the manager. PLAYLIST_LOADED adopts the manager's list, resets
     * repeat to OFF, keeps the resolved order, syncs the service, redraws and writes the file
     * back. PLAYLIST_EXPANDED does the same without the write and then hides the spinner.
     * PLAYLIST_NOT_LOADED starts an expansion, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced. It is true when a service is bound and
                // either holds no list or holds one that is the same as the old local list. For
                // example, a bound service with a null list gives true.
                boolean autoPlay = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder mPlayOrder = getPlayOrder();
                Playlist temp = Podcast25970_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = mPlayOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded list is written back to the JSON file through the manager.
                    savePlaylistFile();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoPlay = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder mPlayOrder = getPlayOrder();
                Playlist temp = Podcast25970_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = mPlayOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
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
     * The request code is the local type set in checkPermissionAndSave. When the grant is present,
     * the parked row is saved with the matching RingtoneManager type. The parked markers are
     * cleared in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_DEFAULT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_TYPE_DEFAULT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_TYPE_DEFAULT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Ids for the two managed dialogs built in onCreateDialog.
     */
    static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The values 1 to 3 name the sound type locally and also serve as the storage permission
     * request codes.
     */
    static final int RINGTONE_TYPE_DEFAULT = 1;
    static final int NOTIFICATION_TYPE_DEFAULT = 2;
    static final int ALARM_TYPE_DEFAULT = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    static final int WRITE_SETTINGS_REQUEST = 50;
}
