/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * The screen binds to an audio playback service and an audio cache service in onStart and releases
 * both in onStop. Over the same span it registers three receivers for the playback service, the
 * file downloader and the cache service. Each incoming event is checked against the shown track by
 * uri or by playlist position, then passed to helpers that redraw the status line, seek bar, play
 * and pause buttons and menu visibility. The playlist and trackIndex fields are the shared state
 * behind every check of whether the service is on the track this screen shows.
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

//
// This class shows the details for a single audio track and provides playback controls.
//
public class Podcast25963_Episode extends MivorioActivity {

    /**
     * Supplies the layout for this screen; every view id looked up later, such as the seek bar,
     * status text, buttons and time texts, is expected in it, and each lookup tolerates a missing
     * view by checking for null.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it the
     * fixed key used there.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Parent screens come from a string array resource rather than from code, so changing which
     * screens count as parents means editing that array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stays -1 until onCreate resolves it through ActivityIds; -1 is the sentinel that triggers
     * that lookup, so it is only done once per instance.
     */
    int activityId = -1;

    /**
     * Position of the shown item in playlist, with -1 meaning no item is shown yet. It is saved
     * under the key "Track" across recreation, and every comparison with the service's
     * currentTrackIndex, every cache lookup by uri and every PLAY intent reads it.
     */
    private int trackIndex = -1;

    /**
     * Static, so it applies to every instance at once. While it is false, onPrepareOptionsMenu
     * hides the download, cancel and delete options items, and the context menu leaves out both
     * download entries.
     */
    private static boolean downloadsEnabled = false;

    /**
     * Read in onCreateOptionsMenu to decide whether the share item is pinned to the toolbar with
     * its icon or removed from the menu.
     */
    private boolean shareEnabled = false;

    // The playlist being shown; fetched from the playlist manager if null.
    private Playlist playlist;

    /**
     * Mode used by the play button and the Play context entry. onStart replaces it with the user's
     * default from the podcast preferences, so the STREAM initial value only holds before the
     * first onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Set when the binding delivers a service and cleared on disconnect and in onStop, so code
     * reads it after a null check or behind isCurrentTrackPlaying or isPlaylistActive, which both
     * test it first.
     */
    private AudioService audioService;
    /**
     * Becomes true only once the connection yields a service object.
     */
    private boolean serviceBound;
    /**
     * Raised as soon as bindService is called, before any connection arrives. It stops onStart
     * from binding twice, and it lets onStop unbind a request that has not connected yet.
     */
    private boolean serviceBindRequested;
    /**
     * Reconciles this screen's playlist with the one the playback service holds each time the
     * binding completes, then restores pause blinking if the service is paused on this track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if it yields null, nothing is marked
            // bound and the rest of the method is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // Runs before the playlist reconciliation below, so its same-track test uses the
                // playlist as it was before the service's copy may be adopted.
                syncWithService();
                // With a playlist of our own, the service's list is replaced, kept or adopted;
                // without one, the else branch may take over the service's list.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A missing or empty service playlist is replaced with ours, so the service is
                    // ready to play what the screen shows.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (!playlist.isSameAs(servicePlaylist)) {
                        // A different playlist is only swapped in when the service is idle. While
                        // it is preparing, playing or paused on another list, that list is left in
                        // place, and this screen's track then reads as not playing in
                        // isCurrentTrackPlaying.
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // When both lists are the same, the service's instance is adopted, so
                        // later reads of the current index and playback state come from the object
                        // the service holds.
                        playlist = servicePlaylist;
                    }
                    // The goto-current-track item depends on the reconciled playlist, so the
                    // options menu is rebuilt, which runs onPrepareOptionsMenu again.
                    supportInvalidateOptionsMenu();
                    // A service paused on the shown track with the same item restarts the blinking
                    // time display that marks a pause, which a fresh screen would otherwise not
                    // show.
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                } else {
                    // With no playlist of our own, the service's list is taken over only when
                    // getPlayerType returns 2 and its owner class name or owner name matches this
                    // class. A non-empty list from a screen that fails those tests is not shown
                    // here.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        // Use this only if it is our type
                        if (audioService.getPlayerType() == 2) {
                            String name = Podcast25963_Episode.this.getClass().getName();
                            // The second test is a substring check, so an owner name that is any
                            // part of this class's full name matches.
                            if (name.equals(servicePlaylist.ownerClassName) ||
                                    name.contains(servicePlaylist.ownerName)) {
                                playlist = servicePlaylist;
                                // Jumps straight to whichever item the service is positioned on.
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so guards elsewhere treat the service as gone. serviceBindRequested stays
            // set, so onStart does not rebind until onStop resets it.
            serviceBound = false;
            audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Loads the persisted cache index, then refreshes the shown track's cache status, saved
     * position and menu items.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Marked bound before the null check, so a null reference still counts as bound until
            // disconnect or onStop.
            audioCacheBound = true;
            if (audioCacheService != null) {
                // onStop saves under the same file name, and the LOADED broadcast handler filters
                // on it, so all three places must use matching names.
                audioCacheService.loadCache("Podcast25963_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheStatus(audioItem.uri);
                        // Restore the saved position unless the service is on this track already
                        if (audioService != null) {
                            // If the playback service is already on this playlist and track, its
                            // live position owns the seek bar and the stored position is not laid
                            // over it. When the playback service has not connected yet, the stored
                            // position is used, because the two connections can arrive in either
                            // order.
                            if (!(playlist.isSameAs(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex)) {
                                restoreDownloadProgress(audioItem.uri);
                            }
                        } else {
                            restoreDownloadProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Built on the thread that constructs the activity, the main thread, so runnables posted to it
     * run on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, and each visibility helper checks for that before using them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Container of the play and pause buttons. updatePlaybackControls swaps its click listener
     * between play and pause, and it is also registered to open the context menu.
     */
    private View buttonsView;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it, and
     * onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Tint for the player buttons and the time, status, track and date texts; applyToolbarColor
     * replaces it with a theme text color or a palette color.
     */
    private int tintColor = -536870913;

    // Show the info of the track at the given index and sync the controls with the services
    private void showTrack(int index) {
        // Without a playlist or an item at index, nothing changes, trackIndex included, so an
        // unusable index from an intent or broadcast leaves the previous track on screen.
        if (playlist == null) return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) return;

        // Set before any helper runs, because getCurrentUri, restoreDownloadProgress and the
        // service comparisons below all read it.
        trackIndex = index;
        String title = audioItem.title;
        String description = audioItem.description;
        String releaseDate = "";
        // A parsable date becomes a span relative to now; for example, an item from two hours ago
        // reads as a count of hours rather than a calendar date.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date date = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (date != null) {
                // MINUTE_IN_MILLIS sets the smallest unit to one minute, so a very recent item reads
                // in minutes rather than seconds. If the date doesn't parse, the raw text is shown
                // instead.
                CharSequence timeSpanString = android.text.format.DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        now.getTime(),
                        android.text.format.DateUtils.MINUTE_IN_MILLIS,
                        android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
                releaseDate = timeSpanString.toString();
            } else {
                releaseDate = audioItem.date;
            }
        }

        TextView tv = (TextView)findViewById(R.id.title_text);
        if (tv != null) tv.setText(title);

        tv = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown one-based: trackIndex 0 in a five-item list is formatted with 1 and 5 through
            // the x_of_y string.
            String msg = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(msg);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView)findViewById(R.id.date_text);
        // If no release date, hide this
        if (releaseDate == null || releaseDate.length() == 0) {
            if (tv != null) tv.setVisibility(View.GONE);
        } else {
            if (tv != null) {
                tv.setText(releaseDate);
                tv.setVisibility(View.VISIBLE);
            }
        }

        // A null description falls back to the placeholder string, but an empty description is
        // shown as empty.
        tv = (TextView)findViewById(R.id.description_text);
        if (tv != null) {
            if (description != null) {
                tv.setText(description);
            } else {
                tv.setText(getString(R.string.no_description));
            }
        }

        // Now do the artist
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        // The artist heading, divider line and text are shown or hidden together, based on whether
        // the artist is non-empty.
        String artist = audioItem.artist != null ? audioItem.artist : "";
        if (artist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        // Refresh the cache status display, if needed
        refreshCacheStatus(audioItem.uri);

        // Initialize the playing time to this track's duration
        if (audioItem.duration > 0) {
            // The item's duration is in seconds and the seek bar counts milliseconds, so a
            // 90-second item gives a maximum of 90000. A zero or negative duration leaves the
            // previous maximum and total text in place.
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            SeekBar sb = getSeekBar();
            if (sb != null) seekBar.setMax(audioItem.duration * 1000);
        }
        // Restore the position saved in the cache
        restoreDownloadProgress(audioItem.uri);
        // Refreshed after trackIndex changes because the download, cancel, delete and goto entries
        // all depend on which uri is shown.
        updateMenuVisibility();
        updateMenuItems();
        // Mirrors onPlaybackStateChanged, but only applies the service's state when it is on this
        // track. For any other track the state is null, so the controls show play and the time
        // stops blinking.
        if (audioService != null) {
            boolean isCurrent = isCurrentTrackPlaying();
            updatePlaybackControls(isCurrent && audioService.isPlaying());
            AudioService.PlaybackState state = isCurrent ? audioService.getState() : null;
            if (!isCurrent) {
                stopBlinking();
            }
            if (state == AudioService.PlaybackState.Playing) {
                syncWithService();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                // For a remote item not yet in the cache, preparing means fetching over the
                // network, so Buffering replaces the status line. A cached or local item keeps the
                // status set earlier by refreshCacheStatus.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            // If this isn't cached, then show "Buffering..."
                            if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
        new StringBuilder("Podcast (").append(ActivityIds.getName(this, activityId)).append(")");
    }

    /**
     * Adds an entry only when its id is absent, so one id never appears twice in the same menu.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
        }
    }

    /**
     * Builds the long-press menu from live state. It offers download entries only for remote,
     * uncached items, playback entries according to whether the service is on this track, Rewind
     * when the bar is past zero and Delete when the file is cached. Nothing beyond the header is
     * added until both the cache service and the playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            // Set the title
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // getCurrentUri resolves the same item as audioItem, since both go through
                // trackIndex.
                if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
                    if (downloadsEnabled && canDownload(getCurrentUri())) {
                        // This file isn't cached, so buffering/downloading is an option
                        addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_START, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(getCurrentUri())) {
                        // Only active when downloading
                        addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    // Set up the streaming menu option
                    String uri = getCurrentUri();
                    // Streaming is offered only when the file is in none of the listed busy or
                    // finished states, so a file already streaming, downloading, cached, playing
                    // or paused gets no Stream entry.
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(uri);
                        if (status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING &&
                                status != CacheItem.CacheState.PAUSED) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                    }

                    // Only activate if we're playing this track
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    // Only activate if we're playing this track
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                // Progress is in milliseconds, so any position past the very start offers Rewind.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
                }

                // If the file is in the cache, show this item
                if (audioCacheService.isDownloaded(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each entry acts on the shown track's uri. Download and delete go straight to the bound
        // cache service when there is one, and otherwise start it with an intent carrying the uri,
        // so they still act before the binding completes.
        boolean handled = true;
        switch (item.getItemId()) {
            // Passes true as the last argument, where plain download passes false, matching the
            // AUTOPLAY extra used on the intent path.
            case CONTEXT_MENU_DOWNLOAD_AND_START:
                if (audioCacheService != null) {
                    // Download and autoplay
                    audioCacheService.download(getCurrentUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Stream forces STREAM mode whatever the preference, while Play uses the preferred
            // playerType.
            case CONTEXT_MENU_STREAM:
                startPlayback(PlayMode.STREAM);
                break;
            case CONTEXT_MENU_PLAY:
                startPlayback(playerType);
                break;
            case CONTEXT_MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            // Stop is only sent when the service holds this screen's playlist, so a list started
            // elsewhere is not stopped from here.
            case CONTEXT_MENU_STOP:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            // Seeks the service to zero and clears the saved position of the playlist's current
            // item. The bar is reset here only when the service is on the shown track, because
            // otherwise the bar shows this track's own saved position.
            case CONTEXT_MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setPosition(audioItem.uri, 0);
                    }
                    SeekBar sb = getSeekBar();
                    if (sb != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // Deleting the cached copy triggers a DELETED broadcast that the cache receiver turns
            // into a temporary message.
            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    // True if the service is on this playlist and on the shown track
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Routes a play request by item kind. Local files and assets play at once. Remote items that
     * are not live streams play from the cache if downloaded, stream in STREAM mode, or are
     * downloaded with autoplay otherwise. Each PLAY intent carries the shown track index and the
     * seek bar position as SEEK_TO, and that position is also stored in the cache.
     */
    private void startPlayback(PlayMode mode) {
        // An invalid trackIndex, including -1, makes the whole request a no-op.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Hand our playlist to the service before playing
            if (audioService != null) {
                // The service gets our playlist first because the PLAY intent only names a track
                // index, which is only meaningful within this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                        if (audioCacheService != null) {
                            // Example: a cached remote episode with the bar at 30000 sends SEEK_TO
                            // 30000 and resumes thirty seconds in, whatever the chosen mode.
                            if (audioCacheService.isDownloaded(audioItem.uri)) {
                                Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", position);
                                audioCacheService.setPosition(audioItem.uri, position);
                                // If the service is already streaming this very uri, the label
                                // says Streaming; otherwise the local copy is labelled Playing.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                }
                                startPlaybackService(intent);
                            } else if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", position);
                                audioCacheService.setPosition(audioItem.uri, position);
                                // Mirror of the cached case: if the service is already playing a
                                // local copy of this uri, the label says Playing, otherwise
                                // Streaming.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                }
                                startPlaybackService(intent);
                            } else if (canDownload(audioItem.uri)) {
                                // Download the file and play it when done
                                String uri = audioItem.uri;
                                // A download needs a non-empty uri and available external storage;
                                // each failure shows its own toast.
                                if (uri != null && uri.length() > 0) {
                                    if (CachePreferences.isExternalStorageAvailable()) {
                                        // The bar position is saved with the cache entry before
                                        // the download request is made.
                                        audioCacheService.setPosition(audioItem.uri, getSeekPosition());
                                        // download returns false when the request cannot start,
                                        // which is reported with a toast.
                                        if (!audioCacheService.download(uri, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip the cache checks; their position is still
                    // recorded when the cache service is bound.
                    Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(audioItem.uri, position);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startPlaybackService(intent);
                }
            }
        }
    }

    // True if the given file is the one we're presently showing
    private boolean isCurrentFile(String uri) {
        // Null and empty uris never match, so broadcasts without a file name are ignored.
        if (uri != null && uri.length() > 0){
            String currentUri = getCurrentUri();
            if (uri.equals(currentUri)) return true;
        }
        return false;
    }

    /**
     * Returns the bar's progress in milliseconds, or 0 when the bar view is missing.
     */
    private int getSeekPosition() {
        SeekBar sb = getSeekBar();
        int oldPos = 0;
        if (sb != null) {
            oldPos = seekBar.getProgress();
        }
        return oldPos;
    }

    /**
     * Starting the service keeps it running independently of the binding. Binding only when not
     * yet bound avoids a second connection, and when already bound the controls are synced at
     * once.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            // Bind to the service, so we can see if it's running
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // Sync our presentation with the current service status
            syncWithService();
        }
    }

    /**
     * Wires the buttons and their context menus, resolves the activity id, and shows a track from
     * saved state or the launching intent when a playlist is already present. onStart repeats the
     * track selection after fetching the playlist if none is set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25963_activity_title);

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Look up our activity ID, if we don't have it already
        if (activityId == -1) {
            // The key is fixed, so every instance resolves the same id.
            activityId = ActivityIds.getId(this, "com.mivorio.dev245803.app668938.Podcast25963");
        }

        // The saved "Track" value is kept even without a playlist, so onStart can show it once the
        // playlist has been fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // If we have a playlist but no track yet, take the track from the intent
        if (playlist != null && trackIndex == -1) {
            // The intent's TRACK_INDEX, defaulting to -1, picks the item, and the current playlist
            // is fetched again from the manager first.
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25963_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // The ad is loaded into the contentAdLayout container of this layout.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Sets the proper volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the tint from the toolbar theme until a palette swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * A vibrant value of -1 leaves the control and header backgrounds alone. The muted value is
     * always passed on, and -1 there falls back to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int muted) {
        if (vibrant != -1) {
            toolbarColorValue = vibrant;

            // Set control layout background color
            LinearLayout playerControls = findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColorValue);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColorValue);
            }
        }
        applyToolbarColor(muted);
    }

    // -1 takes the color from the toolbar theme
    private void applyToolbarColor(int color) {
        // When the theme attribute resolves to 0, the existing tint is kept.
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
            }
        } else {
            tintColor = color;
        }

        // Play Button
        ImageView btn = (ImageView)findViewById(R.id.play);
        if (btn!=null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Paused Button
        btn = (ImageView)findViewById(R.id.pause);
        if (btn!=null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Playback time text
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv!=null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv!=null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv!=null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv!=null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv!=null) {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * Starting the timer makes the current time flash, which marks a pause; stopBlinking undoes
     * it.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
        // Starts false, so the first tick hides the time and each later tick flips it.
        private boolean visible;

        @Override
        public void run() {
            if (timeCurrentText != null) {
                // Toggle the current time visibility
                if (visible) timeCurrentText.setVisibility(View.VISIBLE);
                 else timeCurrentText.setVisibility(View.INVISIBLE);
                visible = !visible;
            }
        }
    });


    /**
     * Forces the time visible because a blink may have left it hidden; nothing happens until
     * timeCurrentText has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on each return to the foreground. It fetches the playlist if missing, shows the track
     * again, reads the play mode preference, binds both services and registers the three
     * receivers, then syncs the controls. The requested flags and null checks keep repeated calls
     * from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Fetch the last-used playlist, if none is fetched already
        if (playlist == null) {
            playlist = Podcast25963_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25963_PlaylistManager.getCurrentPlaylist();
        }
        // A known trackIndex wins over the intent, so a restored or chosen track survives a pass
        // through onStop.
        if (playlist != null) {
            if (trackIndex != -1) showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) showTrack(index);
                }
            }
        }

        // Get the player type we use
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service, starting it if it's not running already
        if (!serviceBound && !serviceBindRequested) {
            // The flag is raised before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Cache binding follows the same requested-flag pattern.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter firFilter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
            firFilter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
            firFilter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
            firFilter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
            firFilter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
            firFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, firFilter);
            }
        }

        // Download progress, cancellation and error come from the file downloader; its DOWNLOADED
        // action is registered but has no branch in the receiver.
        if (fileDownloaderReceiver == null) {
            // Register the receiver for download updates
            IntentFilter fdrFilter = new IntentFilter("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
            fdrFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");
            fdrFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
            fdrFilter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");
            fdrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, fdrFilter);
            }
        }

        // Cache events: LOADED and DOWNLOADING only refresh menus, while the others also update
        // the status line.
        if (audioCacheServiceReceiver == null) {
            IntentFilter acsFilter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
            acsFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
            acsFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
            acsFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
            acsFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
            acsFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
            acsFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
            acsFilter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");
            acsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, acsFilter);
            }
        }

        syncWithService();
    }

    /**
     * Saves the cache index under the name used for loading, through the bound service or a
     * SAVE_CACHE intent when unbound. It then unbinds, unregisters and drops cached view
     * references, so the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If the audio cache service is running, then ask it to save the list of what's in the cache
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast25963_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", "Podcast25963_cache.dat");
            startService(intent);
        }

        // A pending bind is also undone, since bindService was called even if onServiceConnected
        // never ran.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // statusText and seekBar are looked up lazily, so clearing them forces fresh lookups after
        // a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Filled lazily by getSeekBar, syncWithService and resetSeekBar, and cleared in onStop.
     */
    private SeekBar seekBar;

    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    // Sync the buttons to match the current actual state of the service
    private void syncWithService() {
        // Unlike getSeekBar, this always looks the view up again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = false;
            // samePlaylist means the service holds this playlist and is on the shown track, not
            // merely the same list.
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) samePlaylist = true;

            // When the service has nothing prepared or is on another track, the bar shows the
            // position saved in the cache for this uri. For example, a saved 125000 sets progress
            // to 125000 with its formatted time. With no cache service or item, the bar goes to
            // zero but the time text is left as it is.
            if (!audioService.isPrepared() || !samePlaylist) {
                // Not active yet, we're resetting the view
                AudioItem audioItem = null;
                if (playlist != null) audioItem = playlist.getItem(trackIndex);

                if (audioCacheService != null && audioItem != null) {
                    // Update the seek bar based on what's in the cache
                    int position = audioCacheService.getSavedPosition(audioItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            } else if (samePlaylist) {
                // Here the service's duration and position drive the bar, and the one-second
                // updater is posted only while playing.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) setTotalTimeText(TimeFormatter.formatMillis(duration));
                else setTotalTimeText("0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // A new listener is attached on every sync, replacing any earlier one on this bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; setProgress calls from the updater or broadcasts also
                    // arrive here with fromUser false and are ignored. The service seeks only when
                    // it is on this track, but the position is saved in the cache either way, so
                    // the next play reads it from the bar as SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
                        if (samePlaylist) {
                            audioService.seekTo(progress);
                        }
                        // Update the current time text
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        // Since the user has seeked it, remember the position
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // The pause button shows only when the service is playing this very track.
            boolean playing = audioService.isPlaying() && samePlaylist;
            updatePlaybackControls(playing);
        }
    }

    /**
     * Ids for entries added by onCreateContextMenu and handled by onContextItemSelected; they must
     * stay distinct from one another.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_START = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Kept as single instances so updatePlaybackControls can swap the container's click handler
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            startPlayback(playerType);
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }


    /**
     * View references are found lazily by the helpers that use them; statusText is also cleared in
     * onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    private ProgressBar downloadProgressBar;
    /**
     * Holds the vibrant swatch color applied to the control and header backgrounds.
     */
    private int toolbarColorValue;

    /**
     * Prefers the cache's state for the uri and uses fallback only when that state is NONE or the
     * cache is unbound. For example, a playing track whose cache state is DOWNLOADED shows
     * DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = fallback;
        }
        return status;
    }

    /**
     * STOPPED and READY clear the line; every other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * With no cache service, the status line keeps its current text.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(uri));
        }
    }

    // Shows play or pause depending on whether we're playing
    private void updatePlaybackControls(boolean playing) {
        // Exactly one of play and pause is visible, and the container's click action follows:
        // while playing it shows pause and pauses on click.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a service state onto the controls. Playing syncs the bar, which posts the updater, and
     * steadies the time. Paused blinks it, stopped zeroes the bar, and preparing shows Buffering
     * for uncached remote items.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        updatePlaybackControls(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            syncWithService();
            stopBlinking();
            setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // If this isn't cached, then show "Buffering..."
                if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    // Stores the status of a file in the cache, with the playback position when known
    private void updateCacheStatus(String uri, CacheItem.CacheState state) {
        // The service's position is stored with the state only when the service is prepared on
        // this very track. Otherwise -1 marks it unknown and only the state is set, leaving the
        // stored position as it was.
        if (uri != null && audioCacheService != null && playlist != null) {
            int position;
            if (isCurrentTrackPlaying() && audioService.isPrepared()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setPositionAndState(uri, position, state);
            } else {
                audioCacheService.setStatus(uri, state);
            }
        }
    }

    /**
     * Visible only while progress is below max: 40 of 100 shows the bar, 100 of 100 hides it.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgressBar == null) downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    // Pauses playback of the current track.
    private void pausePlayback() {
        // Only pauses when the service is on the shown track; the cache is marked PAUSED before
        // the PAUSE intent is sent.
        if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Shows free text such as buffering or download progress, bypassing the CacheState labels.
     */
    private void setStatusMessage(String msg) {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Replacing the intent makes later getIntent calls see the new TRACK_INDEX, and the current
     * playlist is kept if the manager has none.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast25963_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) showTrack(index);
        }
    }

    /**
     * Refreshes the bar from the service each second while it is on the shown track. It reposts
     * itself only while playing, so a pause or stop ends the loop after one more tick, and a later
     * sync starts it again.
     */
    private final class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean samePlaylist = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) samePlaylist = true;
                    if (samePlaylist) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    }

    /**
     * Posted by syncWithService, and by itself while playback continues.
     */
    private Runnable progressUpdater = new ProgressUpdater();

    /**
     * Receives playback broadcasts and applies them only when they concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
                // A state change counts only when the player type is 2 and the broadcast item
                // equals the playlist's current item at trackIndex. Anything else, such as another
                // track starting, resets the bar, shows the play button and stops the blinking.
                if (playerType == 2 && playlist != null && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant, since
                    // Enum.valueOf throws for anything else.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) updateMenuVisibility();
                } else {
                    resetSeekBar();
                    updatePlaybackControls(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by uri rather than by index, and each is also saved
                // to the cache so the stored position follows playback.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
                    SeekBar sb = getSeekBar();
                    if (sb != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) audioCacheService.setPosition(uri, position);
                }
            } else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do for the now-playing text
            } else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
                // Only a different index is shown, which avoids redrawing the track already on
                // screen.
                int index = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
                if (index != trackIndex) showTrack(index);
            } else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
                // Errors are only shown while the playback service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // A receiver to get the latest update on the current track download
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each branch ignores broadcasts whose uri differs from the shown track.
            if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    long current = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0);
                    // With a known total, both the text and the bar show progress, the byte counts
                    // going through toProgressValue before reaching the int-based bar. With a
                    // total of 0, only the byte count is shown and the bar is left as it is.
                    if (total > 0) {
                        // Show the progress status
                        String msg = TimeFormatter.formatProgress(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(msg);

                        // Update the progress bar
                        showDownloadProgress(TimeFormatter.toProgressValue(current), TimeFormatter.toProgressValue(total));
                    } else {
                        // Show the progress status
                        String msg = TimeFormatter.formatSize(context, current, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(msg);
                    }
                    // Menus refresh on each progress tick because a running download changes which
                    // download entries apply.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // Show the error message status
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String msg = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(msg);
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache broadcasts. LOADED is matched by cache file name; each other action is
     * matched against the shown uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
                // Update the menu items after the cache is loaded
                String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
                if (filename != null && filename.equals("Podcast25963_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The download was just initiated
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The download completed -- update the status
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    // If autoplay is set, then the status gets set to PLAYING; otherwise, set it to DOWNLOADED
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    // With autoplay, a PLAY intent for trackIndex is sent and the cache entry is
                    // marked PLAYING; otherwise the entry is marked DOWNLOADED.
                    if (autoplay) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING);
                        // Stores the service position with the state when the service is already
                        // prepared on this track.
                        updateCacheStatus(fileName, CacheItem.CacheState.PLAYING);
                        playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                        startPlaybackService(playIntent);
                    } else {
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        updateCacheStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
                // The file was just deleted -- update the status
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                // Deletion shows a temporary message. After 4500 ms the runnable restores a status
                // from the live services: playing or paused if the playback service says so,
                // otherwise the cache's state for the uri.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // Show we deleted the file
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Restore the status after a few seconds
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // Show a toast as well
                    Toast.makeText(Podcast25963_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The download just got cancelled -- update the status
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
                // There was an error downloading the file -- update the status
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // Show the error, if we have the message
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String msg = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(msg);
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the status text for this file
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
                // This action carries the uri in FILE rather than FROM_URI, and STATUS must name a
                // CacheState constant for valueOf to accept it.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState statusValue = CacheItem.CacheState.valueOf(status);
                        setStatusText(statusValue);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Resets the seek bar to the beginning
    private void resetSeekBar() {
        // Finds the bar lazily; the time text is reset even when the bar is missing.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentText == null) timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) timeCurrentText.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalText == null) timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) timeTotalText.setText(timeText);
    }

    /**
     * Runs before the options menu is shown. Goto-current-track appears when the service holds
     * this playlist with a current index other than the shown one, for example the service on 4
     * while showing 2.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                visible = (samePlaylist && playlistIndex != -1 && playlistIndex != trackIndex);
            }
            gotoCurrentTrackItem.setVisible(visible);
        }
        // Download entries need downloadsEnabled, a bound cache and a playlist; otherwise all
        // three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean stream = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(stream && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(stream && isDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Queued counts as downloading, so Cancel is offered before the transfer begins.
     */
    private boolean isDownloading(String uri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            downloading = (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
        }
        return downloading;
    }

    /**
     * Any state other than queued, downloading, downloaded or playing permits a download, NONE,
     * CANCELLED and ERROR included; with no cache service, nothing can be downloaded.
     */
    private boolean canDownload(String uri) {
        boolean enabled = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            // We can download if there isn't anything going on with it
            enabled = status!=CacheItem.CacheState.QUEUED && status!=CacheItem.CacheState.DOWNLOADING &&
                    status!=CacheItem.CacheState.DOWNLOADED && status!=CacheItem.CacheState.PLAYING;
        }
        return enabled;
    }

    /**
     * Looser than isCurrentTrackPlaying: only the playlist must match, not the track.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns an empty string rather than null when nothing is shown, so callers can call equals
     * and length on the result.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) uri = audioItem.uri;
        }
        return uri;
    }

    /**
     * Only a positive saved position moves the bar; zero leaves it untouched.
     */
    private void restoreDownloadProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getSavedPosition(uri);
            if (position > 0) {
                SeekBar sb = getSeekBar();
                if (sb != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Invalidates the menu only when visibility actually flips, so repeated calls do not rebuild
     * it.
     */
    private void updateMenuVisibility() {
        if (gotoCurrentTrackItem != null) {
            // This is just the goto current track menu item
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                newVisible = ((playlist!=null && playlist.getCurrentIndex()!=trackIndex));
            }
            if (currentVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache, collecting changes in
     * dirty so the menu is invalidated at most once per call.
     */
    private void updateMenuItems() {
        boolean dirty = false;
        if (audioCacheService != null && playlist != null) {
            // Set up the download/cache menu options
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean stream = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = (stream && canDownload(uri));
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = (stream && (audioCacheService!=null && audioCacheService.getStatus(uri)== CacheItem.CacheState.DOWNLOADING));
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    dirty = true;
                }
            }
            // If the file is in the cache, show this item
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isDownloaded(getCurrentUri());
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    dirty = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }
        if (dirty) supportInvalidateOptionsMenu();
    }

    /**
     * Stores the items that the visibility helpers change later, then returns through the base
     * class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Show the share menu item when applicable
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            // No share menu item
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Options actions mirror the context menu: stop and rewind need the service on this playlist,
     * while download and delete fall back to service intents when unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Jumps the screen to the playlist's current item; -1 means it has none, which a toast
            // reports.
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
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setPosition(audioItem.uri, 0);
                    }
                    SeekBar sb = getSeekBar();
                    if (sb != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            // Builds text for the share sheet: the title, then in parentheses whichever of artist,
            // album and formatted date are present, then the uri. Example: title T, artist A and a
            // parsable date give T, then A and the date in parentheses, then the uri. With no
            // playlist, the activity title is used instead.
            case R.id.share:
                String eventText = "";
                String titleText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artistName = audioItem.artist;
                        String albumName = audioItem.album;
                        String releaseDateStr = audioItem.date;
                        boolean haveArtistName = artistName != null && artistName.length() > 0;
                        boolean haveAlbumName = albumName != null && albumName.length() > 0;
                        boolean haveDate = releaseDateStr != null && releaseDateStr.length() > 0;
                        if (haveArtistName || haveAlbumName || haveDate) {
                            trackTitle += " (";
                            if (haveArtistName) {
                                trackTitle += artistName;
                                if (haveAlbumName) trackTitle += ", " + albumName;
                                if (haveDate) {
                                    Date date = DateParser.parse(releaseDateStr);
                                    if (date != null) trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (haveAlbumName) {
                                trackTitle += albumName;
                                if (haveDate) {
                                    Date date = DateParser.parse(releaseDateStr);
                                    if (date != null) trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (haveDate) {
                                Date date = DateParser.parse(releaseDateStr);
                                if (date != null) trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            trackTitle += ")";
                        }
                        eventText = trackTitle + " " + audioItem.uri;
                    }
                } else {
                    eventText = titleText;
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, eventText));
                startActivity(intent);
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onDestroy() {
        // The blink timer is stopped before the activity is torn down.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the track index is saved; onStart fetches the playlist again from the playlist
        // manager.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
