/*
 * Shows one episode of the current podcast playlist and drives its playback through AudioService
 * and its offline copy through AudioCacheService. onStart resolves the playlist from
 * Podcast25972_PlaylistManager, draws the episode with showTrack, binds both services and
 * registers receivers for playback, cache and file-download broadcasts. onStop saves the cache,
 * unbinds both services and unregisters all three receivers. User actions call a bound service
 * directly, or send the matching action intent through startService while it is not bound.
 * Incoming broadcasts are checked against the shown episode (trackIndex and its URI) before they
 * touch the seek bar, status text, play/pause buttons and menu visibility.
 */
package com.mivorio.dev245803.app668938;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast25972_Episode extends MivorioActivity {
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Playlist that holds the shown episode. It stays null until onStart, onNewIntent or the audio
     * service connection supplies one, and most methods check for null before reading it. Once the
     * service connects, it may be replaced by the service's own instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * -1 means the id has not been looked up yet; onCreate fills it from ActivityIds under this
     * podcast's key. It is package-private, so other code in the package can set it before
     * onCreate runs.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode inside playlist, or -1 while none is shown. showTrack assigns it
     * only after the playlist yields an item at that index. onSaveInstanceState stores it under
     * "Track" so a recreated activity reopens the same episode.
     */
    private int trackIndex = -1;
    /**
     * Read in onCreateOptionsMenu: when true the share item is pinned to the toolbar, otherwise it
     * is removed from the menu.
     */
    private boolean shareEnabled = false;
    private AudioService audioService;
    /**
     * audioBound turns true in onServiceConnected, while audioBindRequested turns true as soon as
     * bindService is called. Checking both in onStart keeps a second bind from being issued while
     * the first is still pending. onStop unbinds when either flag is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair of flags as for the audio service, used for the cache service binding.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    /**
     * Mode used by the play button and by the plain play context item. It starts as STREAM and is
     * reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playSource = PlayMode.STREAM;
    /**
     * Created together with the activity, so runnables posted to it, such as the delayed status
     * restore after a deletion, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so it applies to every instance. While it is false, neither menu offers any download
     * entry.
     */
    private static boolean downloadsAllowed = false;
    /**
     * Background colour taken from onToolbarSwatchReady and copied onto the controls bar and the
     * episode header.
     */
    private int toolbarBackground;
    /**
     * Colour used to tint the play and pause icons and the text views; applyToolbarColor replaces
     * it.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Looked up lazily the first time a download broadcast needs it.
     */
    private ProgressBar downloadProgress;
    /**
     * The four options menu items are captured when the menu is inflated and stay null before
     * that. For this reason every method that toggles them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Filled only by setCurrentTime; the blinker and startBlinking depend on it already being set.
     */
    private TextView currentTime;
    private TextView statusText;
    private TextView timeTotal;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Periodic toggle of the current-time label's visibility, used while the shown episode is not
     * actively playing.
     */
    private PeriodicTask blinker;
    /**
     * Phase of the blink: the next tick shows the label when true and hides it when false, then
     * flips the value.
     */
    private boolean blinkOn;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Set by cacheConnection and cleared on disconnect or in onStop. Every use checks for null,
     * and many actions fall back to an intent when it is missing.
     */
    private AudioCacheService audioCacheService;
    /**
     * One instance of each listener, so setPlayPauseVisible can swap the same objects onto the
     * buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    public Podcast25972_Episode() {
        super();

        // The blinker is built in the constructor, before any view exists, so its runnable skips
        // work while currentTime is still null. Because blinkOn starts as false, the first tick
        // hides the label, the second shows it, and so on.
        blinker = new PeriodicTask(new Runnable() {
            @Override
            public void run() {
                if (currentTime != null) {
                    if (blinkOn) {
                        currentTime.setVisibility(View.VISIBLE);
                    } else {
                        currentTime.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Screen name reported to analytics by the base class.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set to true for every id handled here; only unknown ids take the base class result.
        boolean isItemSelected = true;

        // Handles the ids 11 to 19 that onCreateContextMenu adds. Download and delete use the
        // bound cache service when it is available. Otherwise they send the matching AudioCache
        // action with the URI as an extra, so the request still reaches the service.
        switch (item.getItemId()) {
            // Download and play. The intent fallback sets AUTOPLAY to true, matching the true
            // third argument of the direct call. When AudioCacheServiceReceiver later sees
            // DOWNLOADED with AUTOPLAY set, it sends the PLAY request.
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, true);
                } else {
                    Intent downloadAndPlay = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadAndPlay.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    downloadAndPlay.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
                    startService(downloadAndPlay);
                }
                break;
            // Download only, with autoplay false. The finished download just marks the episode
            // DOWNLOADED.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadOnly = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadOnly.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    downloadOnly.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    startService(downloadOnly);
                }
                break;
            // Cancel has no intent fallback, so it has an effect only while the cache service is
            // bound.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            // Streams the episode regardless of the preferred play mode.
            case 14:
                startPlayback(PlayMode.STREAM);
                break;
            // Plays with the preferred mode. For a remote episode with no cached copy, that can
            // mean starting a download first.
            case 15:
                startPlayback(playSource);
                break;
            // Pause is sent only when the service is on this exact episode, so it cannot pause a
            // different track.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            // Stop is sent whenever this playlist is loaded in the service, even when another
            // track of the playlist is playing.
            case 17:
                if (isPlaylistActive()) {
                    Intent stop = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stop);
                }
                break;
            // Rewind seeks the service's current track to 0 and resets the saved position of the
            // playlist's current item. The seek bar is reset only when that current track is also
            // the shown one.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Deletes the cached copy; the DELETED broadcast later updates the status text and the
            // menus.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent delete = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    startService(delete);
                }
                break;
            default:
                isItemSelected = super.onContextItemSelected(item);
                break;
        }
        return isItemSelected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25972_activity_title);
        // The buttons are looked up once and registered for the context menu, so a long press on
        // play, pause or the whole buttons area opens the same menu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Resolved once; a value set before onCreate is kept.
        if (podcastId == -1) {
            podcastId = ActivityIds.getId(this, "com.mivorio.dev245803.app668938.Podcast25972");
        }
        // A recreated activity gets back its episode index. The episode is drawn here only if a
        // playlist is already set; otherwise onStart draws it after loading the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        // When no saved index applies, the index comes from the TRACK_INDEX extra of the launching
        // intent.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast25972_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust STREAM_MUSIC while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor to derive the text colour from the toolbar theme;
        // onToolbarSwatchReady may replace it later.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt on every long press from the current cache status and playback
        // state.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Entries are added only when the cache service is bound and a playlist is set, so
            // before binding the menu shows just its header.
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // A remote episode with no downloaded copy gets the download, cancel and stream
                // choices. Otherwise the episode is local or already cached, and only the player
                // controls apply.
                if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
                    // Download choices need the static downloadsAllowed switch and a cache state
                    // that is not queued, downloading, downloaded or playing.
                    if (downloadsAllowed && canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    // Cancel is offered while the state is QUEUED or DOWNLOADING.
                    if (isQueued(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String filename = getCurrentFile();
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(filename);
                        // canStream is false for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and
                        // PAUSED, and true for any other state. For example, QUEUED or CANCELLED
                        // gives true.
                        canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
                                state != CacheItem.CacheState.PAUSED;
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop appear only when the service is on this exact episode; stop
                    // also covers the paused case.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // Play is offered unless this episode is the one playing right now.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    // Here audioService is null, so isCurrentTrackActive is false and play is
                    // always added.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                // Rewind appears once the seek bar shows any progress, whether that value came
                // from the live position or from a saved one.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any downloaded copy, whichever branch above ran.
                if (audioCacheService.isDownloaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Captured so that onPrepareOptionsMenu and updateMenuItems can change visibility later
        // without searching the menu again.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled, the share item is forced onto the toolbar with its icon. Otherwise
        // it is removed so it cannot be chosen.
        if (shareEnabled) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic blink so it does not keep toggling a view of a finished activity.
        stopBlinking();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a new launch intent for the already running screen. The intent replaces the
        // stored one so later getIntent calls see it. The screen switches to the manager's current
        // playlist when there is one, and a missing TRACK_INDEX keeps the shown episode.
        if (intent != null) {
            setIntent(intent);
            Playlist plsNew = Podcast25972_PlaylistManager.getCurrentPlaylist();
            if (plsNew != null) {
                this.playlist = plsNew;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = true;
        switch (item.getItemId()) {
            // Jumps to the episode the playlist marks as current. A toast explains when there is
            // no current index or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Same request as context item 12: download without autoplay.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadOnly = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadOnly.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    downloadOnly.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    startService(downloadOnly);
                }
                break;
            // As with the context item, cancel needs the bound cache service.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stop = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stop);
                }
                break;
            // Same rewind steps as context item 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent delete = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    startService(delete);
                }
                break;
            // Builds "title (artist, album, date) uri", leaving out empty parts and dropping the
            // parentheses when all three are empty. The result is wrapped in the listening_to
            // string and sent as plain text with ACTION_SEND.
            case R.id.share:
                String message = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        message = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dte = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDte = dte != null && dte.length() > 0;
                        // Worked example: title "Ep 5", artist "Host", no album and a date
                        // DateParser can read give "Ep 5 (Host, <short date>) <uri>". Only an
                        // album gives "Ep 5 (Album) <uri>", and none of the three gives "Ep 5
                        // <uri>". A date DateParser cannot read is left out; if the date was the
                        // only part, this yields "Ep 5 () <uri>".
                        if (hasArtist || hasAlbum || hasDte) {
                            message = message + " (";
                            if (hasArtist) {
                                message = message + artist;
                                if (hasAlbum) {
                                    message = message + ", " + album;
                                }
                                if (hasDte) {
                                    // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short date
                                    // in the device locale.
                                    Date episodeDate = DateParser.parse(dte);
                                    if (episodeDate != null) {
                                        message = message + ", " + DateUtils.formatDateTime(this,
                                                episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                message = message + album;
                                if (hasDte) {
                                    Date episodeDate = DateParser.parse(dte);
                                    if (episodeDate != null) {
                                        message = message + ", " + DateUtils.formatDateTime(this,
                                                episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDte) {
                                // With only a date there is no leading ", ", because nothing comes
                                // before it inside the parentheses.
                                Date episodeDate = DateParser.parse(dte);
                                if (episodeDate != null) {
                                    message = message + DateUtils.formatDateTime(this,
                                            episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            message = message + ")";
                        }
                        message = message + " ";
                        message = message + audioItem.uri;
                    }
                } else {
                    // Without a playlist the message is just the screen title. With a playlist but
                    // no item at trackIndex, it stays empty.
                    message = title;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(shareIntent);
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            default:
                isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible when this playlist is loaded in the service, the
        // playlist has a current index, and that index differs from the shown one.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlaylistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items need downloads allowed, a bound cache and a playlist; otherwise all three
        // are hidden.
        if (downloadsAllowed && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // canDownload here means a remote episode without a downloaded copy. The download item
            // also needs a state that permits a new request, and cancel shows while the state is
            // QUEUED or DOWNLOADING.
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueued(filename));
            }
            if (deleteItem != null) {
                // Delete shows for a remote episode whose copy is downloaded.
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(filename));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist is fetched from the manager only if none is held, so a playlist adopted
        // from the service survives a stop and start.
        if (playlist == null) {
            playlist = Podcast25972_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25972_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known index is redrawn. Otherwise the launching intent's TRACK_INDEX is used, and
            // -1 leaves the episode views as they are.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }
        // Re-read on each start, so a change made in PodcastPreferences applies when the user
        // returns.
        playSource = PodcastPreferences.getDefaultPlayMode(this);
        // With BIND_AUTO_CREATE, binding creates the service if needed. The connection callback
        // fills audioService later, not during this call.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, getApplicationContext(), AudioService.class);
            // player type 2 is used for the podcast player throughout this screen
            audioServiceIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // On connection the cache service loads this screen's cache file and restores status and
        // saved position for the shown episode.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent audioCacheIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(audioCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null){
                registerReceiver(audioReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            // File downloader progress, completion, cancel and error broadcasts, used for the
            // download text and progress bar.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null){
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            // Cache events: loaded, downloading, downloaded, already cached, deleted, cancelled,
            // error and status change.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null){
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Binding is asynchronous, so on a first start audioService is still null and this call
        // only re-finds the seek bar. The full sync runs from onServiceConnected.
        syncPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves under the same file name that cacheConnection loads and that LOADED broadcasts are
        // matched against. When the service is unbound, the SAVE_CACHE action carries the file
        // name instead.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast25972_cache.dat");
        } else {
            Intent saveCache = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCache.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", "Podcast25972_cache.dat");
            startService(saveCache);
        }

        // Unbinds when a bind was requested, even if it has not connected yet. Clearing the
        // reference makes later callbacks treat the service as absent.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregistered here because onStart registered them. Clearing the fields lets the next
        // onStart register fresh receivers.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Dropping the seek bar reference makes a pending progressUpdater tick return without
        // rescheduling. The views are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int titleBackgroundColor, int titleTextColor) {
        // A background of -1 keeps the current backgrounds. The text colour is always passed on,
        // and there -1 again means take it from the theme.
        if (titleBackgroundColor != -1) {
            toolbarBackground = titleBackgroundColor;
            LinearLayout llMusicControls = findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarBackground);
            }
            LinearLayout llEpisodeHeader = findViewById(R.id.episode_header);
            if (llEpisodeHeader != null) {
                llEpisodeHeader.setBackgroundColor(toolbarBackground);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private void applyToolbarColor(int color) {
        // -1 resolves the text colour from the toolbar_theme attribute. If that attribute gives
        // resource id 0, textColor keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.resolveTheme(this, theme);
                color = ThemeUtils.getTextColor(color);
                textColor = color;
            }
        } else {
            textColor = color;
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the icon in textColor while keeping the icon's own alpha, so only its
            // shape is recoloured.
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvCurrentTime = findViewById(R.id.time_current);
        if (tvCurrentTime != null) {
            tvCurrentTime.setTextColor(textColor);
        }
        TextView tvStatusText = findViewById(R.id.status_text);
        if (tvStatusText != null) {
            tvStatusText.setTextColor(textColor);
        }
        TextView tvTimeTotal = findViewById(R.id.time_total);
        if (tvTimeTotal != null) {
            tvTimeTotal.setTextColor(textColor);
        }
        TextView tvTrackText = findViewById(R.id.track_text);
        if (tvTrackText != null) {
            tvTrackText.setTextColor(textColor);
        }
        TextView tvDateText = findViewById(R.id.date_text);
        if (tvDateText != null) {
            tvDateText.setTextColor(textColor);
        }
    }

    /**
     * Lazy lookup. Callers read the seekBar field directly after this non-null check.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String time) {
        if (currentTime == null) {
            // Caching the label view here is what lets the blinker and startBlinking act on it.
            currentTime = (TextView) findViewById(R.id.time_current);
        }
        if (currentTime != null) {
            currentTime.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void syncPlayback() {
        // Aligns the seek bar, time labels, play/pause buttons and seek listener with the service.
        // It always looks the bar up again instead of using getSeekBar, because onStop clears the
        // field. Nothing happens while the service or the bar is missing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isInPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentlyPlaying = isInPlaylist && audioService.currentTrackIndex == trackIndex;
            // When the service is prepared on the shown episode, the bar's max switches from the
            // item's nominal duration to the player's actual one.
            if (audioService.isPrepared() && isCurrentlyPlaying) {
                // getDuration and getPosition are in milliseconds, the same unit as the max
                // set from the item duration in showTrack.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(totalDuration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second refresh; progressUpdater keeps rescheduling itself
                // while playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // When the service is not on this episode, the bar shows where the user left off.
                // A saved position of 125000 sets progress 125000 and its formatMillis label; 0 or
                // less resets the bar to 0:00.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int cacheSeekPosition = audioCacheService.getSavedPosition(item.uri);
                    if (cacheSeekPosition > 0) {
                        seekBar.setProgress(cacheSeekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(cacheSeekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is attached on every sync, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on this episode, but
                    // the position is always stored in the cache. A later play therefore starts
                    // from the dragged point through getSeekPosition and the saved position.
                    if (fromUser && audioService != null) {
                        boolean isInPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentlyPlaying = isInPlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentlyPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Passing true shows the pause button and hides play.
            setPlayPauseVisible(audioService.isPlaying() && isCurrentlyPlaying);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself every 1000 ms while the service is playing. The chain ends when playback
        // pauses or stops, the service unbinds, or onStop clears seekBar. The bar moves only while
        // the service is on the shown episode; for another episode the ticks continue without
        // changing it.
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isInPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentlyPlaying = isInPlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentlyPlaying) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlinking() {
        // Needs currentTime to be found already. The label is made visible at once, whatever phase
        // blinkOn is in.
        if (blinker != null && currentTime != null) {
            blinker.start();
            currentTime.setVisibility(View.VISIBLE);
        }
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            // Visible when the service plays another track of this same playlist. The menu is
            // invalidated only when visibility actually changes, so frequent callers do not
            // rebuild it each time.
            boolean wasActive = gotoTrackItem.isVisible();
            boolean isActive = audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (wasActive != isActive) {
                gotoTrackItem.setVisible(isActive);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // Guards against the same id being added twice to one menu.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    private void setStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text; every other state shows its label from CacheItem.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusText(String statusString) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCurrentFile(String currentFile) {
        // A null or empty name never matches. This keeps broadcasts with no file, or a screen with
        // no episode (where getCurrentFile returns an empty string), from counting as the shown
        // track.
        return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile());
    }

    private int getSeekPosition() {
        // In milliseconds, the seek bar's scale; 0 when no seek bar exists.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private String getCurrentFile() {
        // URI of the shown episode, or an empty string when there is no playlist or no item at
        // trackIndex.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    private boolean isQueued(String filename) {
        boolean isQueued = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(filename);
            isQueued = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }
        return isQueued;
    }

    private boolean canDownload(String filename) {
        // False while the cache service is unbound. Otherwise any state except QUEUED,
        // DOWNLOADING, DOWNLOADED and PLAYING allows a new download; CANCELLED or ERROR, for
        // example, lets the user retry.
        boolean canDownload = audioCacheService != null;
        if (canDownload) {
            CacheItem.CacheState state = audioCacheService.getStatus(filename);
            canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
        }
        return canDownload;
    }

    private boolean isPlaylistActive() {
        // True when this playlist is the one loaded in the service, whichever track is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        // Narrower than isPlaylistActive: the service's current index must also equal the shown
        // index.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private CacheItem.CacheState getCacheStateOr(String filename, CacheItem.CacheState defaultState) {
        // NONE, or an unbound cache, yields the supplied default. A remote episode that was never
        // cached reports NONE, so the Playing state shows the PLAYING label; any other cache state
        // is shown as it is.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(filename);
        }
        return state == CacheItem.CacheState.NONE ? defaultState : state;
    }

    private void setPlayPauseVisible(boolean pauseVisible) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Besides swapping the visible button, the container's click listener is set to match,
            // so tapping anywhere in the buttons area does what the visible button would.
            buttonsView.setOnClickListener(pauseVisible ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(pauseVisible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void restoreCachedProgress(String currentFile) {
        if (audioCacheService != null) {
            int cachedPosition = audioCacheService.getSavedPosition(currentFile);
            // Only a positive saved position moves the bar; 0 or less leaves whatever the bar
            // already showed.
            if (cachedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTime(TimeFormatter.formatMillis(cachedPosition));
                }
            }
        }
    }

    private void refreshCacheState(String currentFile) {
        if (audioCacheService != null) {
            // Shows the cache's status for the given URI; without the cache service the text is
            // left unchanged.
            setStatus(audioCacheService.getStatus(currentFile));
        }
    }

    private void updateMenuItems() {
        // Applies the same visibility rules as onPrepareOptionsMenu, except that cancel shows only
        // while DOWNLOADING. Each item changes only when its visibility differs, and the menu is
        // invalidated once at the end, only if something changed. Receivers call this on every
        // download progress broadcast.
        boolean needsRefresh = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                if (downloadItem.isVisible() != (canDownload && canDownload(currentFile))) {
                    downloadItem.setVisible(canDownload && canDownload(currentFile));
                    needsRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible() != (canDownload &&
                        audioCacheService != null && audioCacheService.getStatus(currentFile) ==
                                CacheItem.CacheState.DOWNLOADING)) {
                    cancelDownloadItem.setVisible(canDownload &&
                            audioCacheService != null && audioCacheService.getStatus(currentFile) ==
                                    CacheItem.CacheState.DOWNLOADING);
                    needsRefresh = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible() != (item != null && item.isRemote() && audioCacheService.isDownloaded(currentFile))) {
                    deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(currentFile));
                    needsRefresh = true;
                }
            }
        } else {
            // Without the cache or a playlist, every download item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsRefresh = true;
            }
        }
        if (needsRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void showTrack(int currentTrackIndex) {
        // An index with no item is ignored, and trackIndex keeps its old value. Otherwise the
        // method fills title, position label, date, description and artist, then updates cache
        // status, duration and saved progress. It refreshes the menus and finally mirrors the
        // service's state when the service is on this episode.
        if (playlist != null) {
            AudioItem itemToShow = playlist.getItem(currentTrackIndex);
            if (itemToShow != null) {
                trackIndex = currentTrackIndex;
                String title = itemToShow.title;
                String description = itemToShow.description;
                String dateText = "";
                // Parsed dates are shown relative to now, at minute resolution with abbreviated
                // units. Text DateParser cannot parse is shown as given, and an empty date hides
                // the row.
                if (itemToShow.date != null && itemToShow.date.length() > 0) {
                    Date episodeDate = DateParser.parse(itemToShow.date);
                    Date today = new Date();
                    if (episodeDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(
                                episodeDate.getTime(), today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    } else {
                        dateText = itemToShow.date;
                    }
                }
                TextView tvTitle = (TextView) findViewById(R.id.title_text);
                if (tvTitle != null) {
                    tvTitle.setText(title);
                }
                TextView tvTrackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // x_of_y is one-based: index 0 in a playlist of 12 gives the arguments 1 and
                    // 12.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tvTrackText != null) {
                        tvTrackText.setText(trackLabel);
                        tvTrackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvTrackText != null) {
                        tvTrackText.setVisibility(View.GONE);
                    }
                }
                TextView tvDateText = (TextView) findViewById(R.id.date_text);
                if (dateText == null || dateText.length() <= 0) {
                    if (tvDateText != null) {
                        tvDateText.setVisibility(View.GONE);
                    }
                } else {
                    if (tvDateText != null) {
                        tvDateText.setText(dateText);
                        tvDateText.setVisibility(View.VISIBLE);
                    }
                }
                TextView tvDescription = (TextView) findViewById(R.id.description_text);
                if (tvDescription != null) {
                    // A null description shows the no_description string instead.
                    if (description != null) {
                        tvDescription.setText(description);
                    } else {
                        tvDescription.setText(getString(R.string.no_description));
                    }
                }
                TextView tvArtistHeading = (TextView) findViewById(R.id.artist_heading);
                View vwArtist = findViewById(R.id.artist_line);
                TextView tvArtist = (TextView) findViewById(R.id.artist_text);
                // Heading, divider and artist text are shown or hidden together.
                String artistName = itemToShow.artist != null ? itemToShow.artist : "";
                if (artistName.length() > 0) {
                    if (tvArtistHeading != null) {
                        tvArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (vwArtist != null) {
                        vwArtist.setVisibility(View.VISIBLE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setText(artistName);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvArtistHeading != null) {
                        tvArtistHeading.setVisibility(View.GONE);
                    }
                    if (vwArtist != null) {
                        vwArtist.setVisibility(View.GONE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                }
                refreshCacheState(itemToShow.uri);
                // The item duration is in seconds while the seek bar works in milliseconds, so 90
                // seconds gives a max of 90000. A duration of 0 leaves the earlier max and total
                // label in place.
                if (itemToShow.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(itemToShow.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(itemToShow.duration * 1000);
                    }
                }
                // Runs after setMax, because the bar clamps progress to its max and an older,
                // smaller max would cut the saved position short.
                restoreCachedProgress(itemToShow.uri);
                updateGotoTrackItem();
                updateMenuItems();
                // When the service is on another episode, state stays null, the play button shows
                // and the label blinks.
                if (audioService != null) {
                    boolean isCurrent = isCurrentTrackActive();
                    boolean isPlaying = isCurrent && audioService.isPlaying();
                    setPlayPauseVisible(isPlaying);
                    AudioService.PlaybackState state = isCurrent ? audioService.getState() : null;
                    if (!isCurrent) {
                        startBlinking();
                    }
                    // Same per-state handling as the STATE_CHANGED branch of AudioServiceReceiver.
                    if (state == AudioService.PlaybackState.Playing) {
                        syncPlayback();
                        startBlinking();
                        setStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
            }
        }
    }

    private void startPlayback(PlayMode play) {
        // Needs a playlist with a valid trackIndex. A bound service receives the playlist first,
        // then the item's kind decides the request. Local files and assets play directly. Remote
        // non-live episodes play from the cache when downloaded, stream when the mode is STREAM,
        // and otherwise start a download with autoplay. A live stream sends no request.
        boolean canPlay = playlist != null;
        if (canPlay) {
            canPlay = playlist.isValidIndex(trackIndex);
        }
        if (canPlay) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                    // The current seek bar position, in ms, is sent as SEEK_TO and also saved in
                    // the cache, so both agree on the resume point.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(audioItem.uri, seekPosition);
                    }
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else {
                    if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isDownloaded(audioItem.uri)) {
                                Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
                                audioCacheService.setPosition(audioItem.uri, seekPosition);
                                // If the service is already streaming this same file, the status
                                // says STREAMING even though a cached copy exists.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                }
                                startAudioService(intent);
                            } else if (play == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
                                audioCacheService.setPosition(audioItem.uri, seekPosition);
                                // In STREAM mode, the status shows PLAYING when the service is
                                // already playing this file from a local copy.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                }
                                startAudioService(intent);
                            } else if (canDownload(audioItem.uri)) {
                                // Reached in a non-STREAM mode with no cached copy. The position
                                // is saved, then a download with autoplay starts, and its
                                // completion in AudioCacheServiceReceiver sends PLAY. This needs
                                // external storage, and a failed start shows a toast. When the
                                // state forbids a new download, such as queued or downloading,
                                // nothing is sent.
                                String filename = audioItem.uri;
                                if (filename != null && filename.length() > 0) {
                                    if (CachePreferences.isExternalStorageAvailable()) {
                                        audioCacheService.setPosition(audioItem.uri, getSeekPosition());
                                        if (!audioCacheService.download(filename, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Remote episodes need the cache service even to stream, so an unbound
                            // cache only shows an error.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void startAudioService(Intent intent) {
        // startService keeps the service running beyond this binding. If it is not bound yet, the
        // same intent is used to bind, so onServiceConnected syncs the UI later; if it is bound,
        // the UI syncs now.
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlayback();
        }
    }

    private void pausePlayback() {
        // Pauses only when the service is on this exact episode. The cache is marked PAUSED before
        // the PAUSE action is sent.
        boolean pause = audioService != null && playlist != null;
        if (pause) {
            boolean isLoaded = playlist.isSameAs(audioService.getPlaylist());
            boolean isSelected = isLoaded && audioService.currentTrackIndex == trackIndex;
            pause = isSelected;
        }
        if (pause) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. If that yields null the
            // connection is ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService != null) {
                audioBound = true;
                // Synced before playlist reconciliation, using whatever playlist the service
                // already holds.
                syncPlayback();
                if (playlist != null) {
                    Playlist existing = audioService.getPlaylist();
                    // Reconciles playlists. An empty service takes this one. An equal one replaces
                    // the local instance, so both sides share one object. A different one is
                    // replaced only when the service is not preparing, playing or paused, so other
                    // active playback is not cut off.
                    if (existing == null || existing.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(existing)) {
                        playlist = existing;
                    } else if (existing.playbackState != AudioService.PlaybackState.Preparing &&
                            existing.playbackState != AudioService.PlaybackState.Playing &&
                            existing.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the menu so the go-to-track item reflects the service's state.
                    supportInvalidateOptionsMenu();
                    // When the shown episode is the paused current one, the label stops blinking
                    // and shows a steady paused position.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // Without a local playlist, this screen adopts the service's playlist if it is
                    // a podcast player (type 2) owned by this screen, matched by owner class name
                    // or owner name. It then shows the service's current track.
                    Playlist current = audioService.getPlaylist();
                    if (current != null && current.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String activityClassName = Podcast25972_Episode.this.getClass().getName();
                            if (activityClassName.equals(current.ownerClassName) || activityClassName.contains(current.ownerName)) {
                                playlist = current;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only audioBound is cleared. audioBindRequested stays set, so onStart does not bind
            // again and onStop still unbinds.
            audioBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Set even when the reference turns out to be null.
            cacheBound = true;
            if (audioCacheService != null) {
                // Loads the same file name that onStop saves to. The LOADED broadcast for that
                // name later refreshes the menus.
                audioCacheService.loadCache("Podcast25972_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.uri);
                        if (audioService != null) {
                            boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                            boolean isTrackMatch = audioService.currentTrackIndex == trackIndex;
                            // The saved position is restored only when the service is not on this
                            // episode, so it does not overwrite the live position set by
                            // syncPlayback.
                            if (!(isPlaylistMatch && isTrackMatch)) {
                                restoreCachedProgress(item.uri);
                            }
                        } else {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // Menus depend on the cache state, which is available only now.
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays with the mode read from preferences in onStart.
            startPlayback(playSource);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
                AudioItem newItem = intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
                // The state is applied only for podcast player broadcasts (type 2) whose item is
                // the playlist's current item and matches the shown episode. Any other state
                // change resets the progress, shows play and starts blinking.
                if (playerType == 2 && playlist != null && newItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        newItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to be an exact PlaybackState name; a missing
                    // or unknown name makes it throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        syncPlayback();
                        startBlinking();
                        setStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The go-to-track item is refreshed only on Playing.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    setPlayPauseVisible(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
                // Position updates for the shown file move the bar and are stored in the cache as
                // the resume point.
                if (isCurrentFile(file)) {
                    int progress = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(file, progress);
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. -1, or an index without an item, leaves
                // the screen unchanged.
                int newIndex = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex) {
                    showTrack(newIndex);
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
                // The cache service may load other caches; only the file this screen uses triggers
                // a menu refresh.
                if (filename != null && filename.equals("Podcast25972_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                // Every other cache action is filtered to the shown episode's URI.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                    // AUTOPLAY means the download was requested to play afterwards. The cache
                    // entry becomes PLAYING, and a PLAY request for trackIndex goes out through
                    // startAudioService.
                    if (intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false)) {
                        Intent playRequest = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatus(CacheItem.CacheState.PLAYING);
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            int playlistPosition = -1;
                            // If the service is prepared on this track, its current position is
                            // stored with the new state. Otherwise -1 means only the state is updated.
                            if (isCurrentTrackActive() && audioService.isPrepared()) {
                                playlistPosition = audioService.getPosition();
                            }
                            if (playlistPosition != -1) {
                                audioCacheService.setPositionAndState(fromUri, playlistPosition, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        playRequest.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                        playRequest.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                        startAudioService(playRequest);
                    } else {
                        // Without autoplay the entry becomes DOWNLOADED. As in the autoplay case,
                        // the live position is stored with it when the service is prepared on this
                        // episode.
                        setStatus(CacheItem.CacheState.DOWNLOADED);
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            int playlistPosition = -1;
                            if (isCurrentTrackActive() && audioService.isPrepared()) {
                                playlistPosition = audioService.getPosition();
                            }
                            if (playlistPosition != -1) {
                                audioCacheService.setPositionAndState(fromUri, playlistPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms. Then the status is rebuilt from the
                    // playback state, or from the cache when nothing plays, and the menus are
                    // refreshed.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatus(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast25972_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Shows the cancelled status and lets the download item return.
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // An error with message text shows that text; without one, the generic ERROR
                    // label is shown.
                    String error = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
                    if (statusStr != null) {
                        // valueOf needs the STATUS extra to be an exact CacheState name.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long downloadedSoFar = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0);
                    // With a known total in bytes, the text shows the amount done out of the total
                    // and the bar follows it, hiding once progress reaches max. An unknown total
                    // of 0 shows only the bytes received so far and leaves the bar untouched.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context,
                                downloadedSoFar,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are longs, but ProgressBar takes ints, so both go through
                        // TimeFormatter.toProgressValue.
                        int progress = TimeFormatter.toProgressValue(downloadedSoFar);
                        int max = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatSize(context, downloadedSoFar, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Runs on every progress event; updateMenuItems invalidates the menu only when
                    // visibility changes.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                // A cancelled download hides the progress bar and restores the menu items.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                // A failed download also hides the progress bar, and shows the error text when one
                // is given.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
        }
    }
}
