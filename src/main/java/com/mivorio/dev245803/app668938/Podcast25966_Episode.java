/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart picks the playlist and
 * track, binds both services and registers three broadcast receivers; onStop saves the cache file,
 * unbinds, unregisters and clears the service references, so code between those points has to
 * expect a null service. Button clicks, context menu and options menu actions become direct
 * service calls when a service is bound, or intents that start it when not. Incoming broadcasts
 * about playback state, position, downloads and cache status are filtered to the shown track's
 * index or URI, then refresh the seek bar, status text, play/pause buttons and menu visibility.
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

import com.mivorio.dev245803.app668938.AudioService.PlaybackState;
import com.mivorio.dev245803.app668938.CacheItem.CacheState;

import java.util.Date;

/**
 * Fields here are shared by the lifecycle callbacks, the two service connections, the click
 * listeners and the receivers. The pair playlist plus trackIndex decides which AudioItem every
 * helper acts on, and getCurrentUri turns that pair into the key used for all cache lookups and
 * for matching broadcast extras.
 */
public class Podcast25966_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate resolves it through ActivityIds.getId, and is only looked up when
     * still -1.
     */
    int activityId = -1;
    /**
     * Index of the shown item in playlist, -1 while nothing is shown. showTrack sets it only when
     * the item exists, onSaveInstanceState stores it under "Track", and it is compared with the
     * service's currentTrackIndex to decide whether the shown track is the one the player holds.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is forced into
     * the toolbar with a share icon.
     */
    private boolean shareEnabled = false;

    /** Contains the playlist associated with this activity */
    private Playlist playlist;

    /** Specifies how the currently selected item should play by default */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Found lazily by getSeekBar, refetched at the start of updatePlaybackUi and cleared in
     * onStop, so code that reads the field directly calls getSeekBar in the same condition first.
     * Its progress uses the unit of service positions, which are formatted with
     * TimeFormatter.formatMillis.
     */
    private SeekBar seekBar;
    private TextView statusTextView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;
    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu has been
     * created, which is why updateMenuItems, updateGoToCurrentItem and onPrepareOptionsMenu check
     * each one before touching it.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The Binding flags are set when bindService is called and are not cleared on connection; the
     * Bound flags are set in onServiceConnected. onStart binds only when both flags of a pair are
     * false, and onStop unbinds when either is true and then clears both, so a pending bind is
     * also released.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private boolean serviceBinding;
    private boolean serviceBound;

    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static gate for the download and download-only context entries and for the download, cancel
     * and delete options items; while false those stay hidden.
     */
    private static boolean downloadEnabled = false;
    
    /**
     * Set by the service connections and reset to null on disconnection and in onStop, so callers
     * check them before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    
    /**
     * Non-null exactly while registered: onStart creates and registers each one only if null, and
     * onStop unregisters and nulls it, so a repeated onStart does not register a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /** Used to schedule delayed status updates */
    private final Handler handler = new Handler();
    
    /**
     * Ids of context menu entries, matched in onContextItemSelected; addMenuItem uses them to keep
     * each entry from being added twice.
     */
    private static final int MenuId_Download = 11;
    private static final int MenuId_DownloadOnly = 12;
    private static final int MenuId_CancelDownload = 13;
    private static final int MenuId_Stream = 14;
    private static final int MenuId_Play = 15;
    private static final int MenuId_Pause = 16;
    private static final int MenuId_Stop = 17;
    private static final int MenuId_Rewind = 18;
    private static final int MenuId_Delete = 19;
    
    /**
     * Single listener instances, reused by updatePlayControls when it switches the buttons layout
     * between playing and pausing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
        /**
         * Looks the view up only while the field is null; after onStop clears the field, the next
         * call finds it again.
         */
        private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    
    /**
     * Prefers the cache's status for the file and falls back to defaultState when there is no
     * bound cache or the cache reports NONE. With the cache saying DOWNLOADED and a default of
     * PLAYING the result is DOWNLOADED; with no cache the result is PLAYING.
     */
    private CacheState resolveCacheState(final String filename, final CacheState defaultState) {
        CacheState cacheState = CacheState.NONE;
        if (audioCache != null) {
            cacheState = audioCache.getStatus(filename);
        }
        if (cacheState ==  CacheState.NONE) {
            cacheState = defaultState;    
        }
        return cacheState;
    }
    /**
     * Color applied to the control icons and texts. applyThemeColor replaces it from the toolbar
     * theme or the app bar color, and this initial value remains if the theme attribute cannot be
     * found.
     */
    private int textColor = 0xdfffffff;

    /**
     * Last toolbar swatch received in onToolbarSwatchReady; only values other than -1 are stored.
     */
    private int swatchColor;

    /**
     * Changes some theme attributes
     * 
     * @param color Specifies a color to use. A value of -1 means to use the default application theme color
     */
    private void applyThemeColor(final int color) {
        // With -1 the toolbar_theme attribute is resolved through ThemeUtils, and an attribute id
        // of 0 leaves textColor as it was; any other value is used directly as the color.
        if (color == -1) {
            int colorAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                colorAttr = ThemeUtils.resolveTheme(this, colorAttr);
                textColor = ThemeUtils.getTextColor(colorAttr);
            }
        } else {
            textColor = color;
        }

        // SRC_IN replaces the icon's colors with textColor while keeping the icon's alpha, so the
        // play and pause icons take the same tint as the texts.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }
    
    /**
     * startService delivers the intent's action even when the service is already running. If not
     * yet bound, a bind follows and onServiceConnected refreshes the UI when it arrives; if
     * already bound, the UI is refreshed right away.
     */
    private void startPlaybackService(final Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }
    
    /**
     * Adds an entry only when no item with that id exists yet, so each id appears at most once in
     * the menu.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int stringId) {
        MenuItem menuItem = menu.findItem(itemId);
         if (menuItem == null) {
             menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
         }
    }
    
    /**
     * STOPPED and READY clear the status line; every other state shows the label CacheState gives
     * for it. The view is looked up lazily and shared with setStatusText.
     */
    private void setCacheStatusText(final CacheState cacheState) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(cacheState.getLabel(this));
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;

    /**
     * Exactly one of the play and pause buttons is visible, and the whole buttons layout gets the
     * click listener that matches it. With isPlaying true the pause button shows and a tap
     * anywhere on the layout pauses; with false the play button shows and a tap plays.
     */
    private void updatePlayControls(final boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            View.OnClickListener clickListener = isPlaying ? pauseClickListener : playClickListener;
            buttonsLayout.setOnClickListener(clickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * False when no cache is bound. Otherwise true unless the file is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING, so states such as NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(final String filename) {
        boolean canDownload = false;
        if (audioCache != null) {
            CacheState cacheState =  audioCache.getStatus(filename);
            if ((cacheState !=  CacheState.QUEUED) && (cacheState !=  CacheState.DOWNLOADING) &&
                (cacheState !=  CacheState.DOWNLOADED) && (cacheState !=  CacheState.PLAYING)) {
                canDownload = true;
            }
        }
        return canDownload;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false whenever no cache is bound.
     */
    private boolean isDownloading(final String filename) {
        boolean isDownloading = false;
        if (audioCache != null) {
            CacheState cacheState = audioCache.getStatus(filename);
            if ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING)) {
                isDownloading = true;
            }
        }
        return isDownloading;
    }
    
    /**
     * Renders the item at index and records it as trackIndex. An index for which getItem returns
     * null changes nothing, trackIndex included. After the texts it refreshes cache status,
     * duration, saved position and menu items, then, when the player is bound, the controls and
     * status for this track's playback state.
     */
    private void showTrack(int index) {

        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {

                trackIndex = index;

                final String title = audioItem.title;
                final String description = audioItem.description;
                String date = "";
                // A date DateParser understands becomes a relative span measured from now at
                // minute resolution with abbreviated units and month; a string it cannot parse is
                // shown as is, and a null or empty date hides the date line.
                if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
                    final Date itemDate = DateParser.parse(audioItem.date);
                    final Date now = new Date();
                    if (itemDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = audioItem.date;
                    }
                }

                
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                
                textView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // Positions are shown 1-based: trackIndex 0 in a 12-item playlist formats
                    // x_of_y with 1 and 12.
                    final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                            
                textView = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // A null description shows the no_description text, so the view never keeps the
                // previous episode's description.
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } 
                    else {
                        textView.setText(getString(R.string.no_description));
                    }
                }
                
                final TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                // A null artist counts as empty; the heading, the divider line and the artist text
                // are shown or hidden together.
                String artist = (audioItem.artist != null) ? audioItem.artist : "";
                if (artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                
                // Status text comes from the cache state here and may be replaced below by the
                // playback state of the shown track.
                updateCacheStatus(audioItem.uri);

                // A duration of 0 or less leaves the total time and the seek bar maximum as they
                // were. Otherwise the maximum is the duration times 1000, so 90 becomes 90000, the
                // unit of positions that are passed to TimeFormatter.formatMillis elsewhere.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Puts the position saved in the cache for this file onto the seek bar and current
                // time, when that position is above 0.
                updateDownloadProgress(audioItem.uri);
                
                updateGoToCurrentItem();
                updateMenuItems();
                
                // Update controls and status text for the specific track being shown
                if (audioService != null) {
                    // For a track that is not the player's current one, playbackState stays null,
                    // none of the branches below runs, blinking stops and the play button shows.
                    final boolean isCurrent = isCurrentTrackPlaying();
                    updatePlayControls(isCurrent && audioService.isPlaying());
                    final PlaybackState playbackState = isCurrent ? audioService.getState() : null;
                    if (!isCurrent) {
                        stopBlink();
                    }
                    // Playing pulls live position and duration through updatePlaybackUi and lets
                    // the cache state override the PLAYING label, for example to keep showing
                    // STREAMING.
                    if (playbackState == PlaybackState.Playing) {
                        updatePlaybackUi();
                        stopBlink();
                        setCacheStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                    }
                    else if (playbackState == PlaybackState.Paused) {
                        startBlink();
                        setCacheStatusText(CacheState.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setCacheStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (playbackState == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem trackAudioItem = playlist.getItem(trackIndex);
                            // Buffering is shown only for a remote item that is not known to be
                            // downloaded; with no bound cache a remote item is assumed to need
                            // buffering.
                            if ((trackAudioItem != null) && trackAudioItem.isRemote() && ((audioCache == null) || !audioCache.isDownloaded(trackAudioItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                
                new StringBuilder().append("Podcast (").append(ActivityIds.getName(this, activityId)).append(")");
                
            }
        }
    }

    /**
     * Runs on each successful bind. It reconciles this activity's playlist with the one the player
     * holds, then refreshes the UI and the options menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // ServiceBinder hands the service over through serviceRef; if get() returns null
            // nothing is marked as bound and no UI is touched.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                updatePlaybackUi();
                if (playlist != null) {
                    // playlist is defined.

                    // See if audio service holds different playlist, and see if we should use that
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist is replaced with ours. When the service
                    // holds the same playlist, its instance is adopted so current index and
                    // playback state reflect the player. When it holds a different one, ours
                    // replaces it only if the player is not preparing, playing or paused, so
                    // ongoing playback of other content continues.
                    if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(audioServicePlaylist)) {
                            // Audio service holds the same playlist we are looking at
                            playlist = audioServicePlaylist;
                        }
                        else {
                            // Audio service is playing something else. If we weren't already playing, use the new playlist

                            if ((audioServicePlaylist.playbackState != PlaybackState.Preparing) &&
                                (audioServicePlaylist.playbackState != PlaybackState.Playing) &&
                                (audioServicePlaylist.playbackState != PlaybackState.Paused)) {
                                // Currently selected playlist holds different items than current playlist. Update service.
                                audioService.setPlaylist(playlist);
                                // Player type 2 is the value this activity sends in its PLAY and
                                // START intents and accepts in STATE_CHANGED broadcasts.
                                audioService.playerType = 2;
                            }
                        }
                    }
                    else {
                        // The service doesn't have a valid playlist. Use our new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    // Re-runs onPrepareOptionsMenu, which needs audioService to decide whether the
                    // go-to-current item shows.
                    supportInvalidateOptionsMenu();
                    
                    // When reconnecting to a paused session of the shown track, the current time
                    // resumes blinking, matching what a Paused broadcast would do.
                    final int currentIndex = playlist.getCurrentIndex();
                    if ((audioService != null) && (currentIndex == trackIndex) && (audioService.playbackState == PlaybackState.Paused)) {
                        final AudioItem currentTrack = playlist.getCurrentItem();
                        if ((currentTrack != null) && currentTrack.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
                else {
                    // playlist is not defined. See if we have a playlist in player. If so, use as basis for playlist.
                    final Playlist audioServicePlaylist =  audioService.getPlaylist();
                    // With no playlist of our own, the service's playlist is adopted only when it
                    // was set for player type 2 and its owner matches this class by full name or
                    // contains the owner name; the player's current track is then shown.
                    if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0)) {
                        final int playerType = audioService.getPlayerType();
                        if (playerType == 2) {
                            // Use the service's playlist if it matches this activity's class name or tag
                            final String className = getClass().getName();
                            if (className.equals(audioServicePlaylist.ownerClassName) || className.contains(audioServicePlaylist.ownerName)) { 
                                playlist = audioServicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Clears the reference so later calls take the intent fallbacks or skip service work.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Loads this screen's cache file before any status query so the lookups that follow see stored
     * states and positions. The saved position is shown only when the shown track is not the
     * player's current one, since updatePlaybackUi already shows the live position in that case.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder serviceBinder) {
            audioCache = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // Set before the null check, so onStop unbinds this connection even if the binder
            // returned no service.
            cacheBound = true;
            if (audioCache != null) {
                audioCache.loadCache("Podcast25966_cache.dat");
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        if (audioService != null) {
                            final boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                            if (!isCurrentTrack) {
                                updateDownloadProgress(audioItem.uri);
                            }
                        }
                        else {
                            updateDownloadProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            audioCache = null;
        }
    };
            
    /**
     * Shares statusTextView with setCacheStatusText, so the last caller's text wins.
     */
    private void setStatusText(final String text) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }
    
    @Override
    public void onBackPressed() {
        // finish is called before the base handler, so the screen closes even if the base handling
        // does not.
        finish();

        super.onBackPressed();
    }

    /**
     * Each action calls the bound cache directly when possible and otherwise sends an intent
     * carrying the URI to AudioCacheService, which starts it if needed. Download and DownloadOnly
     * differ only in the autoplay flag, which the DOWNLOADED broadcast handler checks to start
     * playback.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        final Context context = Podcast25966_Episode.this;
        final Context appContext = context.getApplicationContext();
        Intent intent;
        
        boolean handled = true;
        switch (item.getItemId()) {
            case MenuId_Download:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, true);
                }
                else {
                    intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;

            case MenuId_DownloadOnly:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                }
                else {
                    intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            // Cancelling has no intent fallback; without a bound cache nothing happens.
            case MenuId_CancelDownload:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                break;
                
            case MenuId_Stream:
                playTrack(PlayMode.STREAM);
                break;

            case MenuId_Play:
                playTrack(playMode);
                break;

            // Pauses only when the shown track is the player's current one, so a pause entry
            // cannot affect a different track.
            case MenuId_Pause:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;

            // Stop is sent whenever the player holds this playlist, even if its current track is
            // not the one shown.
            case MenuId_Stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, appContext, AudioService.class);
                    startService(intent);
                }
                break;
                
            // Seeks the player's current track to 0 and zeroes the cached position of the
            // playlist's current item; the seek bar and time here are reset only if that current
            // item is also the shown track.
            case MenuId_Rewind:
                // If the currently selected track is the same as the one in service,
                // cause that one to seek to start. Otherwise, update cache file.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((audioCache != null) && (playlist != null)) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setPosition(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            // Deletion falls back to a DELETE intent; the DELETED broadcast then updates status
            // and shows a toast.
            case MenuId_Delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    
    @Override
    protected String getActivityTypeForAnalytics() {
        // Label reported to analytics for this screen.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in the activity_000_classes string array resource.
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
    
    /**
     * Wires play, pause and the buttons layout to click listeners and to the context menu, so a
     * long press opens onCreateContextMenu. The index restored from "Track" here is what onStart
     * later shows, since onStart calls showTrack whenever trackIndex is not -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25966_activity_title);
                
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            this.registerForContextMenu(buttonsLayout);
        }
        
        // Resolved only once per instance, since the id keeps its value while the field is not -1.
        if (activityId == -1) {
            activityId = ActivityIds.getId(this, "com.mivorio.dev245803.app668938.Podcast25966");
        }
        
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so a missing key does not occur for a
            // state this activity saved.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        
        if ((playlist != null) && (trackIndex == -1)) {
            final Intent intent = getIntent();
            if (intent != null) {
                // An intent without TRACK_INDEX yields -1, for which playlist.getItem decides
                // whether anything is shown.
                int TrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25966_PlaylistManager.getCurrentPlaylist();
                showTrack(TrackIndex);
            }
        }
        
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front, matching what the
        // player outputs.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Applies the theme's text color until onToolbarSwatchReady supplies the app bar color.
        applyThemeColor(-1);
    }
    
    /**
     * Builds the long-press menu from the current cache and player state. Without a bound cache or
     * a playlist only the header appears. Local, unresolved or already downloaded items get play,
     * pause and stop; remote items not yet downloaded get download, cancel, stream, pause and stop
     * entries. Rewind and delete are added after either branch.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((audioCache != null) && (playlist != null)) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                // A null item, a non-remote item or a downloaded file all count as directly
                // playable, so no download or stream entries appear for them.
                if ((audioItem == null) || !audioItem.isRemote() || audioCache.isDownloaded(getCurrentUri())) {
                    if (audioService != null) {
                        // Play shows unless the shown track is playing; pause only while it plays;
                        // stop while it plays or is paused.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, MenuId_Play, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, MenuId_Pause, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, MenuId_Stop, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, MenuId_Play, R.string.audio_context_menu_play);
                        }
                    }
                } else {
                    // Both download entries need the static gate and a cache state that allows a
                    // new download; cancel appears while the file is queued or downloading.
                    if (downloadEnabled && canDownload(getCurrentUri())) {
                        addMenuItem(menu, MenuId_Download, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MenuId_DownloadOnly, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(getCurrentUri())) {
                        addMenuItem(menu, MenuId_CancelDownload, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming
                    String filename = getCurrentUri();
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    boolean canStream = true;
                    CacheState cacheState;
                    if (audioCache != null) {
                        cacheState = audioCache.getStatus(filename);
                        if ((cacheState == CacheState.STREAMING) || (cacheState == CacheState.DOWNLOADING) || 
                            (cacheState == CacheState.DOWNLOADED) || (cacheState == CacheState.PLAYING)||
                            (cacheState == CacheState.PAUSED)) {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        addMenuItem(menu, MenuId_Stream, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, MenuId_Pause, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MenuId_Stop, R.string.audio_context_menu_stop);
                    }
                }
                
                // Rewind needs a seek bar with progress above 0; the field is read without lookup,
                // so before the first lookup or after onStop no rewind entry appears.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, MenuId_Rewind, R.string.audio_context_menu_rewind);
                }
                
                // Delete appears whenever the shown file is in the cache, regardless of the branch
                // taken above.
                if (audioCache.isDownloaded(getCurrentUri())) {
                    addMenuItem(menu, MenuId_Delete, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the menu and keeps references to the items whose visibility updateMenuItems and
     * onPrepareOptionsMenu toggle later; share is removed entirely when sharing is disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * setIntent makes a later getIntent in onStart see the new index. The playlist is replaced
     * only when the manager has one. The local trackIndex shadows the field, and showTrack sets
     * the field only if the index resolves to an item.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Show the specific track given in the intent
            setIntent(intent);
            final Playlist selectedPlaylist = Podcast25966_PlaylistManager.getCurrentPlaylist();
            if (selectedPlaylist != null) {
                playlist = selectedPlaylist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        final Context context = Podcast25966_Episode.this;
        final Context appContext = context.getApplicationContext();
        Intent intent;
        
        switch (item.getItemId()) {
            // Jumps to the player's current index in our playlist; -1 means nothing is current and
            // a toast says so, and a missing playlist gives an error toast.
            case R.id.goto_current_track:
                 if (playlist != null) {
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(Podcast25966_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                 }
                 else {
                     Toast.makeText(Podcast25966_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                 }

                 break;

            // Builds "title (details) link" from the shown item and sends it wrapped in the
            // listening_to string.
            case R.id.share:
                final String pageTitle = getTitle().toString();

                String link = "";
                String title = "";
                String artist = "";
                String album = "";
                String date = "";
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasDate;
                String infoString = "";

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        artist = audioItem.artist;
                        album = audioItem.album;
                        date = audioItem.date;
                        link = audioItem.uri;

                        hasArtist = (artist != null) && (artist.length() > 0);
                        hasAlbum = (album != null) && (album.length() > 0);
                        hasDate = (date != null) && (date.length() > 0);

                        // Details are artist, album and a formatted date, joined by commas in that
                        // order and skipping the missing ones. With title T, album B and a
                        // parsable date D but no artist the text is "T (B, D) link"; with none of
                        // the three it is "T link". A date DateParser cannot parse is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            infoString = title + " (";
                            if (hasArtist) {
                                infoString += artist;
                                if (hasAlbum) {
                                    infoString += (", " + album);
                                }
                                if (hasDate) {
                                    final Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        infoString += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } 
                            else if (hasAlbum) {
                                infoString += album;
                                if (hasDate) {
                                    final Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        infoString += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } 
                            else if (hasDate) {
                                final Date itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    infoString += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            infoString += ")";
                        }
                        else {
                            // Title info wasn't set in the data
                            infoString = title;
                        }
                        infoString += " ";
                        infoString += link;
                    }
                }
                else {
                    // Without a playlist only the screen title is shared, with no link; with a
                    // playlist but no item at trackIndex the text stays empty.
                    infoString = pageTitle;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // ACTION_SEND with text/plain lets any app that accepts plain text receive the
                // message.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, infoString));
                startActivity(sendIntent);
                break;
                
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
                
            // Same rule as the context menu stop: sent only when the player holds this playlist.
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, appContext, AudioService.class);
                    startService(intent);
                }
                break;
                
            // The options download never autoplays, unlike the context menu's download-and-play
            // entry.
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                }
                else {
                    intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
                
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                break;

            // Same behaviour as the context menu rewind: the player's current track is rewound,
            // and the display only when it is the shown track.
            case R.id.rewind:
                // If the currently selected track is the same as the one in service,
                // cause that one to seek to start. Otherwise, update cache file.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((audioCache != null) && (playlist != null)) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setPosition(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
                
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
                
            default:
                handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Recomputes visibility every time the menu is prepared. Go-to-current shows when the player
     * holds this playlist, has a current index and that index is not the shown one. Download shows
     * for a remote, not yet downloaded file whose state allows downloading; cancel for such a file
     * while queued or downloading; delete for a remote file already downloaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = true;

        if (goToCurrentItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(isPlaying && (currentIndex != -1) && (currentIndex != trackIndex));
            }
            else {
                goToCurrentItem.setVisible(false);
            }
        }
    
        if (downloadEnabled && (audioCache != null) && (playlist != null)) {
            final String filename = getCurrentUri();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            // This local shadows the canDownload method: it only checks remote and not downloaded,
            // while the method call below also checks the cache state.
            final boolean canDownload = (audioItem != null) && audioItem.isRemote() && !audioCache.isDownloaded(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && audioCache.isDownloaded(filename));
            }
        }
        else {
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

        // The base class decides the final return value after the visibility changes.
        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * trackIndex is saved so a recreated activity can reshow the same episode from onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }
    
    /**
     * Picks the playlist, shows the track, reads the default play mode, binds both services,
     * registers receivers and finally refreshes playback UI. Binding and registration are skipped
     * when already done, so repeated onStart calls without onStop do not stack bindings or
     * receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // A playlist kept from before, for example after onNewIntent, is reused; otherwise the
        // manager's current playlist is taken.
        if (playlist == null) {
            // If no playlist is specified, look for the global Podcast25966 playlist
            playlist = Podcast25966_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast25966_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored or earlier trackIndex wins over the intent's TRACK_INDEX, which is
            // consulted only when trackIndex is still -1.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int TrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (TrackIndex != -1) {
                        showTrack(TrackIndex);
                    }
                }
            }
        }
        
        // Re-read on each start, so a change made in preferences applies on return to this screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
        final Context context = Podcast25966_Episode.this;
        final Context appContext = context.getApplicationContext();
        Intent intent;
        
        // Bind to service
        if (!serviceBound && !serviceBinding) {
            // The START action with player type 2 tells the service which player is binding;
            // BIND_AUTO_CREATE creates the service if it is not running.
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, appContext, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, appContext, AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        
        // Register for various broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((audioServiceReceiver = new AudioServiceReceiver()) != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Download progress, completion, cancellation and error reported for individual URIs.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((fileDownloaderReceiver = new FileDownloaderReceiver()) != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        // Cache events: cache file loaded, download start and completion, already cached,
        // deletion, cancellation, error and status changes.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((audioCacheReceiver = new AudioCacheServiceReceiver()) != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Does nothing until audioService is set; onServiceConnected calls it again once the bind
        // completes.
        updatePlaybackUi();
    }
    
    /**
     * Saves the cache before unbinding, because the direct call needs the bound reference; without
     * it, a SAVE_CACHE intent asks the service to write the same file.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Get cache to save its data
        if (audioCache != null) {
            audioCache.saveCache("Podcast25966_cache.dat");
        }
        else {
            final Context context = Podcast25966_Episode.this;
            final Context appContext = context.getApplicationContext();
            Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null, appContext, AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", "Podcast25966_cache.dat");
            startService(intent);
        }

        // Unbinding releases both a completed and a pending bind and clears the flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        // Receivers are unregistered here, so no broadcast updates this screen while it is
        // stopped; onStart reshows the state.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        // Blinking stops and the cached view references are cleared so the next lookups fetch them
        // again.
        stopBlink();

        // Invalidate view references
        statusTextView = null;
        seekBar = null;
   }
    
    /**
     * A swatch of -1 leaves the controls and header backgrounds unchanged; otherwise both take the
     * swatch color. The text color then follows appBarActiveColor, where -1 falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int appBarActiveColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mcLayout != null) {
                mcLayout.setBackgroundColor(this.swatchColor);
            }
                
            final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(appBarActiveColor);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays with the play mode read from preferences in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
        }
    }
    
    /**
     * pausePlayback itself checks that the shown track is the player's current one.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    
    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }


    /**
     * Does nothing without a playlist or with an invalid trackIndex. Points the player at our
     * playlist first so TRACK_INDEX refers to our indices. Local and asset items play at once;
     * unsupported items are ignored; remote items need a bound cache and then play from the
     * downloaded file, stream when the mode is STREAM, or start a download with autoplay.
     */
    private void playTrack(final PlayMode mode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {

            // Ensure that service's playlist is up to date with the one we are displaying
            final Context context = Podcast25966_Episode.this;
            final Context appContext = context.getApplicationContext();
            Intent intent;
            
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // The player is marked active and given player type 2 before the PLAY intent
                // arrives.
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    // Internal file or will already be downloaded
                    intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, appContext, AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes the start position and is also stored in the
                    // cache, so the position survives if playback does not start.
                    final int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPosition);
                    if (audioCache != null) {
                        audioCache.setPosition(audioItem.uri, seekPosition);
                    }
                    setCacheStatusText(CacheState.PLAYING);
                    startPlaybackService(intent);
                }
                else if (audioItem.isUnsupported()) {
                    // Cannot be streamed nor downloaded (in some way not supported by app)
                }
                else if (audioItem.isRemote()){
                    // Downloadable file
                    if (audioCache != null) {
                        if (audioCache.isDownloaded(audioItem.uri)) {
                            // File has already been downloaded, and can be played
                            intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, appContext, AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                            final int seekPositon = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPositon);
                            audioCache.setPosition(audioItem.uri, seekPositon);
                            // If the player is already streaming this same file the label stays
                            // STREAMING even though a download exists.
                            if ((audioService != null)  && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setCacheStatusText(CacheState.STREAMING);
                            }
                            else {
                                setCacheStatusText(CacheState.PLAYING);
                            }
                            startPlaybackService(intent);
                        } else if (mode == PlayMode.STREAM) {
                            // User selected Stream Only
                            intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, appContext, AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                            final int seekPositon = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekPositon);
                            audioCache.setPosition(audioItem.uri, seekPositon);
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                setCacheStatusText(CacheState.PLAYING);
                            }
                            else {
                                setCacheStatusText(CacheState.STREAMING);
                            }
                            startPlaybackService(intent);
                        }
                        else {
                            // File needs to be downloaded, and when it completes, playback will begin
                            final String fileUri = audioItem.uri;
                            // No download starts when the file is already queued, downloading,
                            // downloaded or playing, or when the URI is empty, and no message is
                            // shown in that case.
                            if (canDownload(audioItem.uri) && (fileUri != null) && (fileUri.length() > 0)) {
                                if (CachePreferences.isExternalStorageAvailable()) {
                                    audioCache.setPosition(audioItem.uri, getSeekPosition());
                                    // download returning false means the download could not be
                                    // started and the user gets a toast.
                                    if (!audioCache.download(fileUri, false, true)) {
                                        Toast.makeText(Podcast25966_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    // External cache is not available -- Can't download
                                    Toast.makeText(Podcast25966_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Audio cache is not available. Can't play
                        Toast.makeText(Podcast25966_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    /**
     * Pauses playback if the shown track is the one the service is playing.
     */
    private void pausePlayback() {

        // Does nothing unless the player holds this playlist with the shown track as current.
        if ((audioService != null) && (playlist != null)) {
            final Context context = Podcast25966_Episode.this;
            final Context appContext = context.getApplicationContext();

            final boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrack) {
                
                if (audioCache != null) {
                    // The cache is marked PAUSED before the PAUSE intent is sent, so status
                    // lookups report paused even before the service's broadcast arrives.
                    audioCache.setStatus(getCurrentUri(), CacheState.PAUSED);
                }
                
                Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null, appContext, AudioService.class);
                startService(intent);
            }
        }
    }
    
    /**
     * Without a bound cache the status text is left unchanged.
     */
    private void updateCacheStatus(final String filename) {
        if (audioCache != null) {
            final CacheState cacheState = audioCache.getStatus(filename);
            setCacheStatusText(cacheState);
        }
    }
    
    /**
     * Null and empty names never match, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(final String filename) {
        return ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri())));
    }
    
    /**
     * Without a playlist or a shown item the result is an empty string. The broadcast handlers
     * compare against it, and an empty incoming URI never matches.
     */
    private String getCurrentUri() {
       final AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
       return (audioItem != null) ? audioItem.uri : "";
    }

    /**
     * Only a saved position above 0 is applied; 0 leaves the seek bar and time as they were.
     */
    private void updateDownloadProgress(final String filename) {
        if (audioCache != null) {
            int seekPosition = audioCache.getSavedPosition(filename);
            if ((seekPosition > 0 ) && (getSeekBar() != null)) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
        }
    }
    
    /**
     * True whenever the player holds the same playlist, whichever track in it is current.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())); 
    }
    
    // Update display of 'Go to currently playing track' menu item depending on whether
    // current track is shown.
    private void updateGoToCurrentItem() {
        // Only a change in visibility invalidates the menu, so repeated calls from showTrack and
        // state broadcasts do not trigger redundant menu rebuilds.
        if (goToCurrentItem != null) {
            final boolean isVisible = goToCurrentItem.isVisible();
            final boolean visible = (audioService != null) && (trackIndex != -1) &&
                                     isPlayingPlaylist() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));
            if (isVisible != visible) {
                goToCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, but only for a cancel item whose state is
     * DOWNLOADING, not QUEUED. Each item is changed only if its visibility differs, and the menu
     * is invalidated once at the end if anything changed.
     */
    private void updateMenuItems() {
        boolean menusChanged = false;
        if ((audioCache != null) && (playlist != null)) {
            final String filename = getCurrentUri();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean canDownloadTrack = (audioItem != null) && audioItem.isRemote() && !audioCache.isDownloaded(filename);
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                final boolean visible = canDownloadTrack && canDownload(filename); 
                if (downloadVisible != visible) {
                    downloadItem.setVisible(visible);
                    menusChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
                final boolean visible = canDownloadTrack && (audioCache != null) && (audioCache.getStatus(filename) == CacheState.DOWNLOADING);
                if (cancelDownloadVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    menusChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                final boolean visible = (audioItem != null) && audioItem.isRemote() && audioCache.isDownloaded(filename);
                if (deleteVisible != visible) {
                    deleteItem.setVisible(visible);
                    menusChanged = true;
                }
            }
        }                
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menusChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                  cancelDownloadItem.setVisible(false);
                  menusChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                  deleteItem.setVisible(false);
                  menusChanged = true;
                }
            }
        }

        if (menusChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * This view is also the one blinkTask toggles and stopBlink makes visible again.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);            
        }
    }

    /**
     * Zeroes the seek bar if it can be found and always resets the current time text.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the player holds this playlist and its current index is the shown one, whether
     * playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Refetches the seek bar, then needs a bound player. For the shown track, once prepared,
     * maximum, position and total time come from the player and an update is scheduled while it
     * plays. For any other track the position saved in the cache is shown. The seek listener and
     * the play/pause buttons are set in both cases.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {

            final boolean isCurrentTrack = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && 
                                           (audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                // A position of 0 or less resets the bar and shows 0:00.
                if (seekPosition > 0) {
                    // Update seek bar according to current position
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Show the total time if the duration is known
                final int duration = audioService.getDuration();
                // An unknown duration of 0 or less shows 0:00 as total time.
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                // positionUpdater reschedules itself each second while the player is playing.
                if (audioService.isPlaying()) {
                    // Issue a schedule to update seek bar 
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                // Current track isn't playing. Retrieve seek position from cache
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                // Without a bound cache or an item only the bar is zeroed; the time text is left
                // as it was.
                if ((audioCache != null) && (audioItem != null)) {
                    int seekPosition = audioCache.getSavedPosition(audioItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags act here; progress set by code is ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // If a user changes the seekbar, update the player and current time
                    if (fromUser && (audioService != null)) {
                        // A drag seeks the player only for the shown track; for any other track
                        // the new position is just shown and saved in the cache, and playTrack
                        // later starts from it through getSeekPosition.
                        final boolean isCurrentTrack = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        // Update cache file with current position
                        if (audioCache != null) {
                            audioCache.setPosition(getCurrentUri(), progress);
                        }
                    }
                }
                
            });
            
            // Shows the pause button only when the player plays and the shown track is its current
            // one.
            updatePlayControls(audioService.isPlaying() && isCurrentTrack);
        }
    }
    
    /**
     * Updates the seek bar and time from the player's position once per run and reschedules itself
     * after 1000 ms only while the player plays. It stops when the seek bar field is null, the
     * player is gone or neither playing nor paused.
     */
    private Runnable positionUpdater = new Runnable() {
         @Override
        public void run() {
            if (seekBar != null) {
                if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrentTrack = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);

                    if (isCurrentTrack) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            // Update seek bar according to current position
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Issue a schedule in 1 second to update seek bar 
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the current time view between visible and invisible and inverts blinkOn, so
     * two runs make one blink. It does nothing while the view has not been looked up.
     */
    private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
        @Override 
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Visibility the next blinkTask run applies.
     */
    private boolean blinkOn = false;
    
    /**
     * Started for Paused states from showTrack, from a reconnect and from the STATE_CHANGED
     * broadcast.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops only once currentTimeView is known and then forces it visible, so the time never stays
     * hidden after blinking ends.
     */
    private void stopBlink() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
        
    /**
     * Applies player broadcasts to this screen. State changes are applied only for the shown
     * track, position updates only for the shown file, and a track change moves the screen to the
     * new index.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
                // A state change counts only for player type 2 with a current item, when our
                // playlist's current index is the shown index and its current item is the
                // broadcast one. Any other state change resets the seek bar, shows the play button
                // and stops blinking.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                        && (playlist.getCurrentIndex() == Podcast25966_Episode.this.trackIndex)
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf throws on a null or unknown state name, so the service has to
                    // send one of the PlaybackState names.
                    PlaybackState playbackState = PlaybackState.valueOf(stateName);
                    updatePlayControls(playbackState == PlaybackState.Playing);

                    if (playbackState == PlaybackState.Playing) {
                        updatePlaybackUi();
                        stopBlink();
                        setCacheStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                    }
                    else if (playbackState == PlaybackState.Paused) {
                        startBlink();
                        setCacheStatusText(CacheState.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setCacheStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (playbackState == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem trackAudioItem = playlist.getItem(trackIndex);
                            if ((trackAudioItem != null) && trackAudioItem.isRemote() && ((audioCache == null) || !audioCache.isDownloaded(trackAudioItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // Only Playing can make the player's current track differ from the shown one
                    // in a way the go-to-current item reflects, so only then is it recomputed.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGoToCurrentItem();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayControls(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the seek bar and are saved in the
                // cache, so the position is kept if the screen stops.
                final String fileUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCache != null) {
                        audioCache.setPosition(fileUri, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
            }
            else if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the player to its new track; an index equal to the shown one
                // is ignored.
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
                if (newTrackIndex != Podcast25966_Episode.this.trackIndex) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the player is bound, and regardless of which track
                // failed.
                if (audioService != null) {
                    setCacheStatusText(CacheState.ERROR);
                }
            }  
        }
    }
    
    /**
     * Applies file download progress, cancellation and errors, but only for the URI of the shown
     * track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {

                    final long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows progress of total and the progress bar is
                    // scaled through TimeFormatter.toProgressValue for both values; without a
                    // total only the downloaded size is shown.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        final int progressKB = TimeFormatter.toProgressValue(progressBytes);
                        final int totalKB = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);
                            // The bar hides once progress reaches the total, for example when both
                            // values convert to the same number.
                            downloadProgress.setVisibility((progressKB < totalKB) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusText(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setCacheStatusText(CacheState.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {

                    // A non-empty error message from the downloader is shown verbatim inside
                    // error_message; otherwise the generic ERROR label appears.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setCacheStatusText(CacheState.ERROR);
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

     /**
      * Applies cache broadcasts. LOADED is matched by cache file name; every other action is
      * matched against the shown track's URI and refreshes status text and menu items.
      */
     public class AudioCacheServiceReceiver extends BroadcastReceiver {

         public AudioCacheServiceReceiver() {
         }
         @Override
         public void onReceive(final Context context, final Intent intent) {
             String action = intent.getAction();
             if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
                 final String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
                 // Only a load of this screen's own cache file refreshes the menu.
                 if ((filename != null) && filename.equals("Podcast25966_cache.dat")){
                     updateMenuItems();
                 }
             }
             else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                 final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                 if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                     updateMenuItems();
                 }
             }
             else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                 final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                 if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                     
                     if (downloadProgress == null) {
                         downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                     }
                     if (downloadProgress != null) {
                         downloadProgress.setVisibility(View.GONE);
                     }
                     updateMenuItems();

                     // With autoplay the cache state becomes PLAYING and a PLAY intent for the
                     // shown index is sent; without it the state becomes DOWNLOADED. Both paths
                     // keep the player's live position when it is playing or paused on this track.
                     if (intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false)) {
                         Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                         setCacheStatusText(CacheState.PLAYING);
                         if ((fromUri != null) && (audioCache != null) && (playlist != null)) {
                             // A value of -1 marks a service that is not playing or pausing this
                             // track. In that case only the state is stored and the saved seek
                             // position is kept.
                             final int seekPosition = (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) ? audioService.getPosition() : -1;
                             if (seekPosition != -1) {
                                 audioCache.setPositionAndState(fromUri, seekPosition, CacheState.PLAYING);
                             }
                             else {
                                 audioCache.setStatus(fromUri, CacheState.PLAYING);
                             }
                         }
                         playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", trackIndex);
                         playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                         startPlaybackService(playIntent);
                    }
                    else {
                         // Without autoplay only the label and cached state change; playback is
                         // not started.
                         setCacheStatusText(CacheState.DOWNLOADED);
                         if ((fromUri != null) && (audioCache != null) && (playlist != null)) {
                             final int seekPosition = (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) ? audioService.getPosition() : -1;
                             if (seekPosition != -1) {
                                 audioCache.setPositionAndState(fromUri, seekPosition, CacheState.DOWNLOADED);
                             }
                             else {
                                 audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
                             }
                         }
                    }
                 }
             }
             else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
                 final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                 if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {

                     setStatusText(context.getString(R.string.status_deleted));

                     // Delayed task to update status
                     if (handler != null) {
                         // The deleted text stays for 1500 * 3 = 4500 ms, then is replaced by
                         // PLAYING or PAUSED from the player, or else the cache's state, and the
                         // menu is refreshed to drop the delete item.
                         handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                 if (audioService != null) {
                                     if (audioService.isPlaying()) {
                                         setCacheStatusText(CacheState.PLAYING);
                                     }
                                     else if (audioService.isPaused()) {
                                         setCacheStatusText(CacheState.PAUSED);
                                     }
                                     else if (audioCache != null) {
                                         setCacheStatusText(audioCache.getStatus(getCurrentUri()));
                                     }
                                 }
                                 else if (audioCache != null) {
                                     setCacheStatusText(audioCache.getStatus(getCurrentUri()));
                                 }
                                 updateMenuItems();
                             }
                         }, 1500 * 3);
                     }

                     Toast.makeText(Podcast25966_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                 }
             }
             else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
                 final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                 if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                     // Cancellation reported by the cache shows CANCELLED and hides the cancel
                     // item through updateMenuItems.
                     setCacheStatusText(CacheState.CANCELLED);
                     updateMenuItems();
                 }
             }
             else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
                 final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
                 if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {

                     // Same handling as the downloader's error: a non-empty message is shown,
                     // otherwise the generic ERROR label.
                     final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                     if ((errorMessage != null) && (errorMessage.length() > 0)) {
                         setStatusText(context.getString(R.string.error_message, errorMessage));
                     }
                     else {
                         setCacheStatusText(CacheState.ERROR);
                     }
                     updateMenuItems();
                 }
             }
             else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                 // The shown file's new state name is turned into a CacheState; valueOf throws on
                 // a name that is not one of its constants, and a null name is ignored here.
                 final String fileUri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
                 if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentUri())) {
                     final String stateName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
                     if (stateName != null) {
                         CacheState cacheState = CacheState.valueOf(stateName);
                         setCacheStatusText(cacheState);
                         updateMenuItems();
                     }
                 }
             }
         }
     }
}
