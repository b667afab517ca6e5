/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and cache
 * state through two bound services. onStart takes the playlist from the playlist manager and picks
 * the track from saved state or the launching intent. It then binds the audio and cache services
 * and registers three broadcast receivers; onStop saves the cache, unbinds and unregisters, so
 * that wiring is rebuilt on every start. The connection callbacks reconcile this screen's playlist
 * with the audio service's, and the receivers turn playback, download and cache events for the
 * shown track's URI into seek bar, time, status, blink and menu updates. Buttons, the long-press
 * menu and the options menu end in play, pause, stop, download, cancel or delete requests, sent as
 * direct service calls or as service intents.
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

/**
 * Most state here is held twice: once in the bound services and once in view state. Every handler
 * first checks that an event concerns the shown track, either by comparing trackIndex with the
 * service's current index or by comparing URIs through getCurrentFile, before it touches the
 * views.
 */
public class Podcast25969_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate looks it up by name; showTrack passes it to ActivityIds.getName.
     */
    int pageId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown yet. It is set only
     * by showTrack and is saved across recreation under STATE_TRACK_INDEX.
     */
    private int trackIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only caller here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Replaced by the audio service's own instance when the two match, so that both then read the
     * same current index and playback state.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. Every use checks
     * it for null, because the binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * True only after the connection delivered a non-null service.
     */
    private boolean serviceBound;
    /**
     * Marks that a bind has been requested but may not have connected yet. This keeps onStart and
     * startAudioService from binding twice, and it lets onStop unbind a pending connection.
     */
    private boolean serviceStarted;
    /**
     * Receivers are created and registered in onStart, and unregistered and set to null in onStop;
     * the null check is what stops a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Unlike serviceBound, this is set when the cache connection reports, even if the service
     * reference turns out to be null.
     */
    private boolean cacheBound;
    /**
     * Plays the same role for the cache binding as serviceStarted plays for the audio binding.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * While false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareEnabled = false;

    /**
     * Cache file name passed to loadCache and saveCache; the LOADED broadcast is accepted only
     * when it names this file.
     */
    static final String CACHE_FILE = "Podcast25969_cache.dat";

    /**
     * Flipped on each blinker tick. Because it starts false, the first tick hides the time label.
     */
    private boolean blinkVisible;

    /**
     * The options menu items are captured in onCreateOptionsMenu and stay null until then. Every
     * visibility update checks them for null.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Static and false here. It gates the download entries in both the context menu and
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = false;

    /**
     * Used by the play button and the context menu's play entry. It is reread from preferences on
     * every onStart, so a change made on the preferences screen applies when the user returns.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Bundle key used by onSaveInstanceState and onCreate.
     */
    private static final String STATE_TRACK_INDEX = "Track";

    // Tint for the player icons and labels
    private int iconTint = 0xdfffffff;

    /**
     * Created with the activity and bound to the thread that constructs it. It is used only to
     * restore the status label after a delete notice.
     */
    private final Handler handler = new Handler();

    // --- Header Buttons ---
    // Listener for Play button
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Plays the shown track using the preferred mode. updatePlayPauseButtons also puts this
     * listener on the button container while playback is not active.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // playCurrent chooses between local playback, cached playback, streaming and
            // download-then-play, based on the track and this mode.
            playCurrent(playerMode);
        }
    }

    // Listener for Pause button
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Set on the container in place of the play listener while the shown track is playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback does nothing unless the service is playing this playlist at the shown
            // index.
            pausePlayback();
        }
    }

    // Connection to AudioService
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread after a bind made in onStart or startAudioService. It syncs the
        // buttons first, then settles which playlist both sides use.
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder carries a reference to the service. If that reference yields null, the
            // screen stays unbound and nothing else here runs.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                refreshPlaybackUi();

                // update our playlist if necessary
                if (playlist != null) {
                    // There are four cases. If the service holds nothing, it gets our playlist. If
                    // it holds a matching playlist, we adopt its instance. If it holds a different
                    // playlist but is idle, it gets ours. If it is preparing, playing or paused on
                    // something else, it is left alone.
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // The player type value 2 is the same tag that playCurrent sets and that
                        // the state receiver and the adopt branch below check for.
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's object means later reads of getCurrentIndex
                            // and playbackState see what the service sees.
                            playlist = servicePlaylist;
                        } else {
                            if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                                // if not currently playing transfer our playlist to the service
                                // if the service is playing something else leave it alone
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // The goto item's visibility depends on whether the service holds our
                    // playlist, which may have just changed.
                    supportInvalidateOptionsMenu();

                    // if the selected track is the current track and the player is paused
                    // then stop the blinker
                    if (audioService != null) {
                        // When the service is paused on exactly the shown item, the blinking time
                        // label is stopped so the paused position stays steady.
                        if (playlist.getCurrentIndex() == trackIndex) {
                            if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                    stopBlinking();
                                }
                            }
                        }
                    }
                } else {
                    // we don't already have a playlist so check the service and
                    // use its playlist if it is for this podcast
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Without a playlist of our own, the service's playlist is taken only if it is
                    // non-empty, was set with player type 2, and names this class as its owner.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        String className = Podcast25969_Episode.this.getClass().getName();
                        // The owner matches when ownerClassName equals this class name exactly, or
                        // when this class name contains ownerName.
                        if (className.equals(servicePlaylist.ownerClassName) ||
                                className.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            // Shows the track the service is on, not any index from the intent.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // serviceStarted is left set, so onStart will not bind again before onStop has
            // unbound.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Loads this screen's cache file, then brings the status label, saved position and
        // download menu in line with it for the shown track.
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Loading is reported later by the LOADED broadcast, which refreshes the download
                // menu again once the data is in.
                audioCacheService.loadCache(CACHE_FILE);

                // set status for the current file
                if (playlist != null) {
                    // getItem returns null for an index it cannot resolve, such as -1 before any
                    // track is shown, and that skips the whole status update.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);

                        // restore this track's progress only if the current track is not playing
                        // from this playlist
                        if (audioService == null || !(playlist.isSameAs(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex))) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // blinks the current time label
    private PeriodicTask blinker = new PeriodicTask(new Runnable() {
        // Alternates the current time label between visible and invisible on each tick of the
        // PeriodicTask. startBlinking forces the label visible first.
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTime, so ticks before that lookup do
            // nothing.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service about once a second while it plays and mirrors the position into the seek
     * bar and time label. It reposts itself only while isPlaying is true, so pausing or stopping
     * ends the loop until refreshPlaybackUi starts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playingThisTrack = false;
                    if (playlist != null) {
                        playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex);
                    }
                    // While the service plays another track or playlist, the loop keeps polling
                    // but leaves this screen's bar alone.
                    if (playingThisTrack) {
                        int position = audioService.getPosition();
                        // A zero or negative position shows as "0:00" with the bar at the start.
                        // Positive positions are milliseconds; for example, 65000 is formatted by
                        // TimeFormatter.formatMillis.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's message
                        // queue.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles broadcasts from the audio service: state changes, position updates, track changes
     * and errors. Every branch except ERROR first checks that the broadcast concerns the shown
     * track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
                AudioItem now = intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
                // A state change is applied only if it is for player type 2, carries an item, and
                // the playlist's current index is the shown track with a matching item. Any other
                // state change resets this screen to the idle play button with a blinking 0:00.
                // The STATE extra goes through PlaybackState.valueOf, which throws if the name is
                // missing or not a constant.
                if (playerType == 2 &&
                    playlist != null &&
                    now != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    now.isSameAs(playlist.getCurrentItem())) {
                        // update the buttons
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                        // Exactly one of play and pause is shown: pause while Playing, play for
                        // every other state.
                        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                        // change the status labels
                        if (state == AudioService.PlaybackState.Playing) {
                            // Re-syncs the bar's maximum and position and restarts the position
                            // poller for the newly playing track.
                            refreshPlaybackUi();
                            startBlinking();
                            // resolveStatus keeps a cached state such as DOWNLOADED, and falls
                            // back to PLAYING only when the cache reports NONE.
                            setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                        } else if (state == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                            setStatusText(CacheItem.CacheState.PAUSED);
                        } else if (state == AudioService.PlaybackState.Stopped) {
                            // A stop rewinds the display to 0:00 but does not touch the saved
                            // cache position.
                            resetProgress();
                            startBlinking();
                            setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                        } else if (state == AudioService.PlaybackState.Preparing) {
                            startBlinking();

                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    boolean isBuffering = false;
                                    // flag buffering if necessary
                                    if (item.isRemote() &&
                                        (audioCacheService == null ||
                                          !audioCacheService.isDownloaded(item.uri))) {
                                        isBuffering = true;
                                    }

                                    if (isBuffering) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // The goto item is re-evaluated only when playback actually starts.
                        if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                            updateGotoItem();
                        }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
                // Position pushes are matched by file URI rather than index. The position is in
                // milliseconds and is saved in the cache, so a later visit can resume from it.
                String file = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the bar up once and keeps it; the assignment it makes is
                    // why the next line can use the field directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setPosition(file, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service when it moves to another track. showTrack ignores an index
                // for which the playlist has no item.
                int index = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound. They are not filtered by track, so any player
                // error relabels the shown episode.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles the file downloader's progress, cancel and error broadcasts for the shown track's
     * URI, updating the status line, the download progress bar and the download menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                // Broadcasts for other URIs, or with an empty URI, are ignored; an empty
                // getCurrentFile never matches a non-empty URI.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    long currentProgress = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0);
                    // With a known total, the label shows "x of y" and the bar tracks progress.
                    // With a total of 0 (unknown), only the downloaded size is shown and the bar
                    // is left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, currentProgress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same TimeFormatter conversion, so max
                        // and progress use one scale for the int-based ProgressBar.
                        int current = TimeFormatter.toProgressValue(currentProgress);
                        int total = TimeFormatter.toProgressValue(totalBytes);

                        // The bar is looked up lazily, because these broadcasts can arrive before
                        // anything else has needed it.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(current);
                            // The bar hides itself once current reaches total. For example, with
                            // current and total both 100, it is GONE.
                            downloadProgress.setVisibility(current < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context, currentProgress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Progress can move the item from queued to downloading, which changes which
                    // download entries should be visible.
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // After a cancel the bar is hidden and the menu reset, so a new download can
                    // be offered.
                    setStatusText(CacheItem.CacheState.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty error text is inserted into the error_message template;
                        // otherwise the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts. Every branch except LOADED applies only to the shown
     * track's URI; the branches update the menu and status and record completed downloads and
     * their position.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
                // make sure that this is for us
                if (fileName != null && fileName.equals(CACHE_FILE)) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {

                    // Hides the byte-progress bar that FileDownloaderReceiver may have shown.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenu();

                    // check for auto play
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    // With autoplay set, as by download-then-play, playback starts from the local
                    // copy straight away. Otherwise the track is only marked DOWNLOADED.
                    if (autoPlay) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                        setStatusText(CacheItem.CacheState.PLAYING);
                        // save the new cache state
                        if (audioCacheService != null && playlist != null) {
                            // -1 means there is no live position. A position is read only if the
                            // service is prepared on the shown track; then position and state are
                            // stored together, otherwise only the state.
                            int position = -1;
                            if (isCurrentTrackActive() && audioService.isPrepared()) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                audioCacheService.setPositionAndState(uri, position, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                        }

                        // Unlike playCurrent, this PLAY intent carries no SEEK_TO extra.
                        playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);

                        // startAudioService also binds if this screen is not bound yet.
                        startAudioService(playIntent);
                    } else {
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        // save the new cache state
                        if (audioCacheService != null && playlist != null) {
                            // Same position rule as the autoplay branch, but the state recorded is
                            // DOWNLOADED.
                            int position = -1;
                            if (isCurrentTrackActive() && audioService.isPrepared()) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                audioCacheService.setPositionAndState(uri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // The "deleted" notice stays for 4500 ms, about four and a half seconds. The
                    // delayed task then puts back the real status: PLAYING or PAUSED from the
                    // player if bound, otherwise the cache's state for the track shown at that
                    // time.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // audioService and audioCacheService are read when the task runs,
                                // not when it is posted, so an unbind in between takes effect.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }

                    // The toast is shown on top of the status line notice, with the long duration.
                    Toast.makeText(Podcast25969_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                            .show();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Cache-level cancel shows the same CANCELLED label as the downloader's
                    // cancel.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Takes the status name from the broadcast and shows it as the label for the shown
                // file. CacheState.valueOf throws on a name that is not a constant, and a null
                // name skips the update.
                String file = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(state);

                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * startService keeps the audio service running apart from the binding. A bind is requested
     * only when not yet bound, and serviceStarted records the request so that onStop unbinds it.
     * When already bound, the UI is refreshed here; otherwise onServiceConnected refreshes it.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!serviceBound) {
            serviceStarted = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Pausing is allowed only when the service holds this playlist at the shown index; a pause for
     * any other track is ignored. The PAUSED state is stored in the cache before the PAUSE intent
     * is sent, so the saved status is already paused when the service reacts.
     */
    private void pausePlayback() {
        // check if the current track is playing
        boolean playingThisTrack = false;
        if (audioService != null && playlist != null) {
            playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == trackIndex);
        }

        if (playingThisTrack) {
            // save the new cache state
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            startService(new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class));
        }
    }

    /**
     * Does nothing without a playlist or with an invalid trackIndex. If bound, it first hands the
     * service this playlist with player type 2, which takes over the player even if another
     * playlist was playing. The source is then chosen by item type and mode.
     */
    private void playCurrent(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets skip the cache entirely (else branch below). Remote items
                // need the cache service, and unsupported remote items are not played at all.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isUnsupported() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // A cached copy is always preferred, whatever the mode.
                            if (audioCacheService.isDownloaded(item.uri)) {
                                // play the cached file
                                Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                                // Playback resumes from the bar's position in milliseconds; 0 is
                                // used when there is no bar. The same value is written to the
                                // cache, so it survives even if playback fails to start.
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
                                audioCacheService.setPosition(item.uri, seekPosition);
                                // If the service is already streaming this same file, the label
                                // stays STREAMING rather than switching to PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()) {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                }
                                startAudioService(playIntent);
                            } else if (mode == PlayMode.STREAM) {
                                // stream the remote file
                                Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
                                audioCacheService.setPosition(item.uri, seekPosition);
                                // If the service is already playing this file from a local copy,
                                // the label says PLAYING, not STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                }
                                startAudioService(playIntent);
                            } else if (isDownloadable(item.uri)) {
                                // download the file and play it when done
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    // Without external storage there is nowhere to cache the file,
                                    // so only a toast is shown.
                                    if (CachePreferences.isExternalStorageAvailable()) {
                                        audioCacheService.setPosition(item.uri, getSeekPosition());
                                        // The third argument true matches the "download and play"
                                        // context entry, which sends the same call. When the
                                        // download finishes, the DOWNLOADED broadcast sees
                                        // autoplay and starts playback.
                                        if (!audioCacheService.download(uri, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // A remote item cannot be played without the cache service, because
                            // its cached or uncached state is unknown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local and asset items play directly. The cache position is written only if
                    // the cache service happens to be bound.
                    Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * Returns the resume point in milliseconds, taken from the seek bar's progress, or 0 when the
     * layout has no bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    // Refresh active player and button status
    private void refreshPlaybackUi() {
        // Looks the seek bar up again on every call and needs both the bar and the service. For
        // the live, prepared track it shows the service's duration, position and total time and
        // starts the poller. For any other track it shows the cache's saved position instead.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // The track counts as live only when the service holds this playlist and its current
            // index is the shown track.
            boolean playlistLoaded = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
                    (audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && playlistLoaded) {
                // update the seek bar time
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // update the total time
                int duration = audioService.getDuration();
                // A duration of 0 or less, for example before the player knows the length, shows
                // "0:00" as the total.
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                // start updating the position
                if (audioService.isPlaying()) {
                    // The poller posts itself again while playing, so one post here keeps the bar
                    // moving.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    // try to retrieve the previous position
                    int progress = audioCacheService.getSavedPosition(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without cache data, only the bar is reset; the time label keeps its text.
                    seekBar.setProgress(0);
                }
            }

            // The listener is installed again on every refresh; only changes made by the user act.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playingThisTrack = false;
                        if (playlist != null) {
                            playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                    (audioService.currentTrackIndex == trackIndex);
                        }
                        // Dragging seeks the player only for the live track. For any other track
                        // it just moves the label and the saved position, which getSeekPosition
                        // then uses as the start point for the next play.
                        if (playingThisTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        // save the new position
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

            // Pause is shown only when the service is playing and the live track is this one.
            updatePlayPauseButtons(audioService.isPlaying() && playlistLoaded);
        }
    }

    /**
     * Looks the three views up lazily, then shows exactly one of play and pause. It also points
     * the container's click at the action of the visible button, so a tap anywhere on the controls
     * toggles playback.
     */
    private void updatePlayPauseButtons(boolean showPause) {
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
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing if the playlist is missing or has no item at index. Otherwise it makes index
     * the shown track and fills every text view, then brings status, progress, menus, buttons and
     * blinking in line with the service and cache.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText;
                if (item.date != null && item.date.length() > 0) {
                    // A parsed date is shown relative to now, with minutes as the smallest unit
                    // and abbreviated words and months. A date that cannot be parsed is shown as
                    // the raw text, and an empty date hides the view.
                    Date published = DateParser.parse(item.date);
                    Date now = new Date();
                    if (published != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                } else {
                    dateText = "";
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The number shown is 1-based. For example, trackIndex 2 in a playlist of 5
                    // passes 3 and 5 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A missing description is replaced by the no_description text rather than
                    // leaving the view blank.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                // the artist section is shown only when an artist name is set
                String artistName = item.artist != null ? item.artist : "";
                // Heading, divider line and text appear or hide together, driven only by whether
                // the artist name is empty.
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistName);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Sets the cached status first; the player state handling below can overwrite it
                // when the service is on this track.
                updateStatus(item.uri);

                // duration is given in seconds
                if (item.duration > 0) {
                    // The item's duration is in seconds, while the bar works in milliseconds. For
                    // example, 1800 s gives a total of 30:00 and a bar maximum of 1800000. An
                    // unknown duration of 0 leaves the bar's previous maximum.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restores only a positive saved position; with 0 the bar keeps whatever the
                // previous track left.
                restoreProgress(item.uri);

                updateGotoItem();
                updateDownloadMenu();

                if (audioService != null) {
                    // When the service is on another track, state stays null, so none of the
                    // branches below apply and only blinking starts.
                    boolean isCurrent = isCurrentTrackActive();
                    updatePlayPauseButtons(isCurrent && audioService.isPlaying());
                    AudioService.PlaybackState state = isCurrent ? audioService.getState() : null;
                    if (!isCurrent) {
                        startBlinking();
                    }
                    // These branches mirror AudioServiceReceiver's state handling, so arriving at
                    // a track that is already live looks the same as receiving its broadcast.
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(trackIndex);
                            if (current != null && current.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isDownloaded(current.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                new StringBuilder("Podcast (").append(ActivityIds.getName(this, pageId)).append(")");
            }
        }
    }

    /**
     * Moves the bar and the time label back to zero without touching the cache's saved position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Leaves the label unchanged while the cache service is unbound.
     */
    private void updateStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(uri);
            setStatusText(state);
        }
    }

    /**
     * Returns the cache's status for uri, or def when the cache reports NONE or is unbound. For
     * example, a DOWNLOADED file stays DOWNLOADED, while a file the cache does not know becomes
     * def.
     */
    private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState def) {
        CacheItem.CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(uri);
        } else {
            state = CacheItem.CacheState.NONE;
        }

        return state == CacheItem.CacheState.NONE ? def : state;
    }

    /**
     * Only a positive saved position moves the bar; no saved position leaves it unchanged.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int prevPosition = audioCacheService.getSavedPosition(uri);
            if (prevPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(prevPosition);
                    setCurrentTime(TimeFormatter.formatMillis(prevPosition));
                }
            }
        }
    }

    /**
     * False while the cache is unbound. Otherwise true unless the file is already queued,
     * downloading, downloaded or playing, which keeps a second download of the same file from
     * being offered or started.
     */
    private boolean isDownloadable(String uri) {
        boolean allowed = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(uri);
            if (state != CacheItem.CacheState.QUEUED &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING) {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * Counts both QUEUED and DOWNLOADING as pending, so cancel is offered while a download waits
     * or runs.
     */
    private boolean isQueued(String uri) {
        boolean queued = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                queued = true;
            }
        }
        return queued;
    }

    /**
     * True when the service holds this playlist, whatever track it is on; stop and rewind use this
     * wider test.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The stricter test: the service holds this playlist and its current index is the shown track.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                (playlist.isSameAs(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * An empty or null file never matches, so when no track is shown (getCurrentFile returns "")
     * nothing counts as current.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * URI of the shown track, or an empty string when there is no playlist or item. Callers
     * compare against it and never receive null.
     */
    private String getCurrentFile() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Like the other label setters, it looks the view up once and then reuses it. It does nothing
     * if the layout lacks the view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * STOPPED and READY clear the label. Every other state shows its own label text.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Used for free-form text such as byte progress, buffering and error messages, which have no
     * CacheState.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Stops the periodic toggle but does not change visibility, so the label can stay hidden if
     * stopped mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Needs the time label to have been looked up already; otherwise this does nothing. It makes
     * the label visible before the next toggle.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown track. The menu is
     * invalidated only if a visibility actually changed, so frequent callers such as the progress
     * receiver do not rebuild the menu needlessly. Without the cache or a playlist, all three are
     * hidden.
     */
    private void updateDownloadMenu() {
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();

            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            // Only remote items that are not yet downloaded can be downloaded or cancelled.
            if (item != null && item.isRemote()) {
                if (!audioCacheService.isDownloaded(uri)) {
                    // the item is downloadable
                    downloadable = true;
                }
            }

            if (downloadItem != null) {
                boolean enabled = downloadItem.isVisible();
                boolean shouldEnable = downloadable && isDownloadable(uri);
                if (enabled != shouldEnable) {
                    downloadItem.setVisible(shouldEnable);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean enabled = cancelDownloadItem.isVisible();
                // Here cancel is shown only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED through isQueued.
                boolean shouldEnable = downloadable &&
                        audioCacheService != null &&
                        audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if (enabled != shouldEnable) {
                    cancelDownloadItem.setVisible(shouldEnable);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean enabled = deleteItem.isVisible();
                // Delete is offered for any remote item whose file is in the cache.
                boolean shouldEnable = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (enabled != shouldEnable) {
                    deleteItem.setVisible(shouldEnable);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the goto entry when the service holds this playlist but its current index differs from
     * the shown track, so the user can jump to what is playing. The menu is invalidated only when
     * the visibility changes.
     */
    private void updateGotoItem() {
        if (gotoItem != null) {
            boolean visible = gotoItem.isVisible();
            boolean playing = audioService != null && trackIndex != -1 &&
                    isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (visible != playing) {
                gotoItem.setVisible(playing);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * A toolbarColor of -1 means "use the toolbar theme's text colour". If the theme attribute
     * resolves to 0, the existing tint is kept. The tint is then applied to the play and pause
     * icons and to the time, status, track and date labels.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            iconTint = toolbarColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(iconTint);
        }

        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(iconTint);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(iconTint);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(iconTint);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(iconTint);
        }
    }

    /**
     * Last palette colour applied to the controls and header backgrounds.
     */
    private int swatchColor;

    /**
     * A colour of -1 means the palette gave none, and the backgrounds are left as they are; the
     * icon tint is still recomputed from toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarColor) {
        if (color != -1) {
            // if we got a color from the palette then apply it to the
            // music controls background

            swatchColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout whose ids every findViewById in this class looks up.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Wires the play, pause and container controls to their listeners and to the long-press menu,
     * then restores trackIndex from saved state. Showing the episode and binding the services
     * happen in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25969_activity_title);

        // --- Header ---
        // Bind the Play button listener to the UI button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Long-pressing a control opens the menu built by onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);

            // Add long click menu
            registerForContextMenu(playButton);
        }
        // Bind the Pause button listener to the UI button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            // Add long click menu
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {

            // Add long click menu
            registerForContextMenu(buttonsView);
        }

        // Try to get our page ID in case we need it to reference our items
        if (pageId == -1) {
            // Looked up only once, since pageId keeps its value for the life of the instance.
            pageId = ActivityIds.getId(this, "com.mivorio.dev245803.app668938.Podcast25969");
        }

        if (savedInstanceState != null) {
            // restore the track index
            trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);

            if (playlist != null && trackIndex != -1) {
                // if we have a playlist and a track index then show the episode
                showTrack(trackIndex);
            }
        }

        // only show the selected track if we didn't restore it
        // from a saved instance state
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // refresh our playlist from the playlist manager
                playlist = Podcast25969_PlaylistManager.getCurrentPlaylist();

                // show the desired track
                showTrack(index);
            }
        }

        // load the content ad if any
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad manager receives the layout even when findViewById returned null.
        AdManager.loadAd(this, contentAdLayout);

        // relinquish volume control to the media player
        // whether it is playing or not
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // reset icons and text label colors
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from the shown track's cache and playback state; only the header
     * title is set while the cache is unbound or there is no playlist. Remote files that are not
     * cached get the download, cancel, stream, pause and stop entries. Other files get the play,
     * pause and stop entries. Rewind and delete are added below for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
                    // streamable - full menu
                    if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueued(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // we can't stream if the file is already streaming, downloading,
                    // downloaded, playing or paused
                    boolean allowStreaming = false;
                    String uri = getCurrentFile();
                    if (audioCacheService != null) {
                        CacheItem.CacheState currentState = audioCacheService.getStatus(uri);
                        // Stream is offered only when the file is not already streaming,
                        // downloading, downloaded, playing or paused.
                        if (currentState != CacheItem.CacheState.STREAMING &&
                                currentState != CacheItem.CacheState.DOWNLOADING &&
                                currentState != CacheItem.CacheState.DOWNLOADED &&
                                currentState != CacheItem.CacheState.PLAYING &&
                                currentState != CacheItem.CacheState.PAUSED) {
                            allowStreaming = true;
                        }
                    }
                    if (allowStreaming) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause appears only while the live track is playing; stop appears while it is
                    // playing or paused.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() &&
                            ((audioService.isPlaying() || audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // not streamable - limited menu
                    if (audioService != null) {
                        // Play is hidden only while the shown track is the one playing.
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() &&
                                ((audioService.isPlaying() || audioService.isPaused()))) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // While unbound, isCurrentTrackActive is false, so play is always offered
                        // and the other operands are not evaluated.
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // rewind
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any cached file, local or remote, reusing the cache
                // status.
                if (audioCacheService.isDownloaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Adds the entry only if the id is not already in the menu, so each id appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }

    /**
     * Handles the ids 11 to 19 added by onCreateContextMenu and passes anything else to the
     * superclass. Download and delete use a direct service call when bound, or else a service
     * intent carrying the URI and autoplay flag.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case 11:
                // download and play
                if (audioCacheService != null) {
                    // The third argument true is the autoplay flag, matching the AUTOPLAY extra
                    // sent by the intent branch.
                    audioCacheService.download(getCurrentFile(), false, true);
                } else {
                    Intent download = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
                    startService(download);
                }
                break;

            case 12:
                // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent download = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    startService(download);
                }
                break;

            case 13:
                // cancel download
                if (audioCacheService != null) {
                    // Cancel needs a bound cache; there is no intent fallback.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;

            case 14:
                // stream - play without any play mode preferences applied
                playCurrent(PlayMode.STREAM);
                break;

            case 15:
                // play - apply current play mode
                playCurrent(playerMode);
                break;

            case 16:
                // pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;

            case 17:
                // stop
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class));
                }
                break;

            case 18:
                // rewind
                if (isPlaylistActive()) {
                    // The seek goes to the service's current track, and the position reset uses
                    // the playlist's current item, which may not be the shown one. The on-screen
                    // bar resets only when the shown track is live.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setPosition(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case 19:
                // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent delete = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    startService(delete);

                }
                break;

            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes for up navigation come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The superclass uses the shared static checker to decide reachability of the parent for
        // the given key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finish the detail activity if the back button is pressed
        this.finish();
        // finish is called before the superclass handler, so this screen closes whatever the
        // superclass does with back.
        super.onBackPressed();
    }

    /**
     * Only trackIndex is saved; the playlist is fetched from the playlist manager again in
     * onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current track index so we can restore
        // it if the activity is restarted
        outState.putInt(STATE_TRACK_INDEX, trackIndex);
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
     * Reuses this instance for a new request. The playlist is replaced only if the manager has
     * one, and a missing TRACK_INDEX (-1) leaves the shown track unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // replace the playlist if we have a new one
            Playlist playlist = Podcast25969_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic blinker so it no longer runs against this destroyed screen's label.
        stopBlinking();
    }

    /**
     * Runs on every return to the foreground. It fetches the playlist if needed and shows the
     * saved track or else the intent's track, reloads the play mode, binds both services and
     * registers the receivers, undoing exactly what onStop tore down.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            // get the playlist from the playlist manager
            playlist = Podcast25969_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25969_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                // A trackIndex restored in onCreate, or left from before onStop, takes priority
                // over the intent's index.
                showTrack(trackIndex);
            } else {
                // only show the selected track if we didn't restore it
                // from a saved instance state

                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // the user's preferred play mode
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to audio service
        if (!serviceBound && !serviceStarted) {
            // Binds with a START intent tagged with player type 2, without starting the service.
            // BIND_AUTO_CREATE creates it for the duration of the binding. The flag is set before
            // the bind so a second onStart or startAudioService will not bind again.
            serviceStarted = true;
            Intent bindIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            // The cache service is bound the same way. Its connection loads CACHE_FILE and fills
            // in the status, which is why most cache-dependent code first checks for null.
            cacheBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // set up a broadcast receiver to get notified of changes from the audio service
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            // set up a broadcast receiver to get notified of changes from the file downloader
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // set up a broadcast receiver to get notified of changes from the audio cache
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the cache file, using a SAVE_CACHE intent when unbound so the save still happens. It
     * then unbinds both services, including pending binds, and unregisters all three receivers.
     * statusText and seekBar are dropped so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioCacheService != null) {
            audioCacheService.saveCache(CACHE_FILE);
        } else {
            Intent save = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE",null,
                getApplicationContext(), AudioCacheService.class);
            save.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", CACHE_FILE);
            startService(save);
        }

        // serviceStarted covers a bind that was requested but not yet connected, so that binding
        // is released too.
        if (serviceBound || serviceStarted) {
            // Unbind from AudioService
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            // Unbind from AudioCacheService
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The other view handles, such as currentTimeText and downloadProgress, are kept.
        statusText = null;
        seekBar = null;
    }

    /**
     * Recomputes menu visibility each time the menu is shown. The goto entry appears when the
     * service holds this playlist and the playlist's current index is set and differs from the
     * shown track. Download entries also require downloadsEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean gotoShown = playlistLoaded &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex;
                gotoItem.setVisible(gotoShown);
            } else {
                gotoItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();

            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                if (!audioCacheService.isDownloaded(uri)) {
                    // the item is downloadable
                    downloadable = true;
                }
            }


            if (downloadItem != null) {
                // Download needs an uncached remote file that is not already pending; cancel needs
                // a queued or downloading one.
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueued(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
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

    /**
     * Inflates the options menu and keeps the items whose visibility is later toggled without
     * rebuilding the menu. The share item is promoted to an always-shown action or removed,
     * depending on shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add our options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoItem = menu.findItem(R.id.goto_current_track);

        // set up the download and delete menu item visibility
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            // Make sure the share icon is set
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Just remove the share icon
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles share, preferences, goto, stop, rewind, download, cancel and delete. Stop, rewind
     * and the download actions follow the same rules as the context menu entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text is the track title, then, if any of artist, album or date is
                // present, a bracket with those parts, then a space and the track URI. For
                // example, title "Ep", artist "A" and album "B" give "Ep (A, B) " followed by the
                // URI.
                String title = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        title = track.title;
                        String artist = track.artist, album = track.album;
                        String pubDate = track.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasPubDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }

                                if (hasPubDate) {
                                    // The date joins the bracket only if DateParser can parse it;
                                    // it is then formatted as an abbreviated date without time.
                                    Date dt = DateParser.parse(pubDate);
                                    if (dt != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast25969_Episode.this, dt.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;

                                if (hasPubDate) {
                                    Date dt = DateParser.parse(pubDate);
                                    if (dt != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast25969_Episode.this, dt.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date dt = DateParser.parse(pubDate);
                                if (dt != null) {
                                    title += DateUtils.formatDateTime(Podcast25969_Episode.this, dt.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }

                        title += " ";
                        title += track.uri;
                    }
                } else {
                    // With no playlist, the activity title is shared instead.
                    title = shareTitle;
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The text is passed through the listening_to template and sent as a plain-text
                // ACTION_SEND with no chooser.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(share);
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // A playlist with no current track (-1) shows a toast instead of moving.
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                             .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
                break;

            case R.id.stop:
                // stop
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class));
                }
                break;

            case R.id.rewind:
                // rewind
                if (isPlaylistActive()) {
                    // Same rewind behaviour as context entry 18.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setPosition(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    // Always a plain download; the false autoplay flag means completion only marks
                    // the file DOWNLOADED.
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent download = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    startService(download);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;

            case R.id.delete:
                // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent delete = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentFile());
                    startService(delete);

                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // --- View handles ---
    private TextView statusText;
    /**
     * View handles filled lazily by the setters and getters that use them; onStop sets statusText
     * and seekBar back to null.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Looks the bar up once and reuses it. Callers must check for null, since the layout may lack
     * it, and then read the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
}
