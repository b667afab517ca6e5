/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast. Every status change is also written to private SharedPreferences, so the
 * static helpers can report progress even when no instance is running. The loaded or expanded
 * playlist lives in a static field shared with the rest of the package. LOAD reads a file and sets
 * that playlist, EXPAND replaces it with a version built from string-array resources, and SAVE
 * writes it out, so EXPAND only works after something has set a current playlist. CANCEL is acted
 * on in onStartCommand on the main thread, which marks the active loader or expander as cancelled
 * while the worker is still busy.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast25972_PlaylistManager extends IntentService {
    // ------------------------------
    // COMMANDS (task ACTIONS)
    // ------------------------------
	
	// Load playlist asynchronously
    public static final String ACTION_LOAD_RSS_PLAYLIST = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.action.LOAD";
	
	// Expand the current playlist.
	// Broadcast when done
    public static final String ACTION_EXPAND_RSS_PLAYLIST = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.action.EXPAND";
	
	// Save playlist asynchronously
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.action.SAVE";
	
    // Cancel any current action
    public static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.action.CANCEL";	

    // ------------------------------
    // BROADCAST actions
    // ------------------------------
	// Broadcast when playlist has been loaded
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and was not cancelled; EXTRA_PLAYLIST_STATUS then
     * holds the status left by loadPlaylist, such as STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_LOAD_FAILED = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Broadcast when playlist has been expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Broadcast when playlist has been saved
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast if an error occurs
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager.broadcast.ERROR";

    // ------------------------------
    // Extras
    // ------------------------------
    // If saving after expanding, this specifies the filename to save to.
    // If loading, this should specify the filename to load from.
    // Should be a string
    public static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME";

    /**
     * Integer id of the string-array resource holding the track file names for EXPAND; read with a
     * default of 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Integer id of the string-array resource with the track titles for EXPAND, index-aligned with
     * the file names.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Integer id of the string-array resource with the track descriptions for EXPAND.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Integer id of the string-array resource with the track types for EXPAND; resource id 0 is
     * not a valid resource, so all four of these extras must be supplied for getStringArray to
     * succeed.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The playlist ID
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID";

    // If true, save after expanding (default is false)
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // A loaded playlist older than the specified time (in milliseconds) is treated as stale.
    // Default is 24 hours (24 * 60 * 60 * 1000). To disable the check, specify a value <= 0
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The status name, broadcast with errors and failed loads
    public static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS";

    // --------------------------------------------------
    // PRIVATE CONSTANTS
    // --------------------------------------------------
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev245803.app668938.Podcast25972.PlaylistManager";
    /**
     * Key in the PLAYLIST_MANAGER_PREFS file under which setStatus writes the PlaylistStatus name
     * and readStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";

    // --------------------------------------------------
    // ATTRIBUTES
    // --------------------------------------------------
    // The current playlist
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status passed to setStatus; its name goes into
     * EXTRA_PLAYLIST_STATUS on error and load-failed broadcasts. Volatile because onDestroy and
     * onStartCommand read it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand when CANCEL arrives and checked by LOAD and EXPAND
     * on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * The expander and loader of the operation in progress, kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread; playlistStorage is replaced by every load
     * and every save.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStorage;

    /**
     * Get the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance; a successful LOAD or EXPAND
        // assigns it before broadcasting.
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get whether we're expanding.
     * @return true if we are expanding a playlist using the PlaylistManager
     */
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the persisted status, not the instance field, so it reflects the last value
        // written by any instance.
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * A service stopped mid-operation leaves LOADING or EXPANDING stored until the next setStatus
     * call overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = Podcast25972_PlaylistManager.readStatus(cw);
        return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = Podcast25972_PlaylistManager.readStatus(cw);
        return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
    }

    /**
     * Get the current status. Read from SharedPreferences
     * @param cw
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when the preferences file or the key is absent; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains(STATUS_KEY)))
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public Podcast25972_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Podcast25972_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is only marked cancelled when the status is not SAVING, so a save in progress is
     * left to finish; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Somewhat brutal to cancel saving, but might be necessary if the app is being forced to quit
        if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) && (playlistStorage.isRunning() || playlistStorage.isPending()))
            playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();

            // --------------------------------------------------
            // action == LOAD
            // --------------------------------------------------
            if (ACTION_LOAD_RSS_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the load at
                // once; it is replaced by ERROR_LOADING when the name is missing.
                setStatus(PlaylistStatus.LOADING);

                // get the filename
                String filename =intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // 86400000 ms = 24 × 60 × 60 × 1000, i.e. one day.
                final long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,86400000L);

                // A null name produces an error broadcast without a filename extra, because
                // broadcastError skips null values.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                        // loadPlaylist returns null for stale, missing, failed or cancelled loads.
                        // Cancellation is tested first, so a cancelled load reports
                        // CANCELLED_LOADING through the error broadcast rather than LOAD_FAILED.
                        Playlist pl = loadPlaylist(filename, ageLimit);
                        // cancelled - broadcast an error instead of the playlist
                        if (cancelled || (playlistStorage != null && (playlistStorage.isCancelled())) || (playlistExpander != null && playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else if (pl == null) {
                            // Not cancelled and no playlist: the status left by loadPlaylist tells
                            // receivers why.
                            Intent pl_intent = new Intent();
                            pl_intent.setAction(BROADCAST_PLAYLIST_LOAD_FAILED);
                            pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            //broadcast status in case we want to take action
                            pl_intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            pl_intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            sendBroadcast(pl_intent);
                        }
                        else {
                            if (pl != null) {
                                Intent pl_intent = new Intent();
                                pl_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = pl;
                                pl_intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                sendBroadcast(pl_intent);
                            }
                        }
                }   // playlist filename provided
            }   // intent == ACTION_LOAD_RSS_PLAYLIST
            // --------------------------------------------------
            // action == EXPAND
            // --------------------------------------------------
            else if (ACTION_EXPAND_RSS_PLAYLIST.equals(action)) {
                // EXPAND builds a new playlist from the current one plus four index-aligned string
                // arrays taken from resources.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist alternatePL = null;
                final Playlist unexpanded = getCurrentPlaylist();
                /* Prerequisite: current playlist is NOT null */
                if (unexpanded != null) {
                    // Captured here for the error broadcasts later in this branch.
                    String playlistGUID = unexpanded.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Saving needs both the flag and a name other than ""; a null name passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = ((!"".equals(saveFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // Clearing the expander here keeps the isCancelled check below from firing.
                    // With alternatePL still null and cancelled true, no second broadcast is sent.
                    if (cancelled) {
                        // broadcast
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        playlistExpander = null;
                    }
                    else if (unexpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and title of the current playlist, copies
                            // its description, and build() returns the expanded Playlist.
                            playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);

                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = unexpanded.description;
                                alternatePL = playlistExpander.expand(filenames,titles,descriptions, trackTypes).build();
                            }
                        }
                    }

                    // cancelled - broadcast an error instead of the playlist
                    if ((playlistExpander != null && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistGUID);
                    }
                    // successful - broadcast PLAYLIST_EXPANDED
                    else if (alternatePL != null) {
                        // broadcast PLAYLIST_EXPANDED
                        setStatus(PlaylistStatus.EXPANDED);
                        if (alternatePL != null) {
                            Intent pl_intent = new Intent();
                            pl_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, and the id
                            // extra lets receivers check which playlist was expanded.
                            currentPlaylist = alternatePL;
                            // broadcast the playlist ID in case we need to determine if this was for the current playlist
                            pl_intent.putExtra(EXTRA_PLAYLIST_ID, alternatePL.id);
                            sendBroadcast(pl_intent);
                        }

                        // The save runs on the same worker thread after the broadcast, moving the
                        // status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(alternatePL, saveFileName);
                        }
                    }   // playlist.. not null
                    // unable to expand
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistGUID);
                    }
                }   // currentPlaylist != null
                else {    // action EXPAND, but currentPlaylist == null
                    // There is no current playlist to expand, so a LOAD or setCurrentPlaylist must
                    // come first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // --------------------------------------------------
            // action SAVE
            // --------------------------------------------------
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                    // savePlaylist sets SAVING again once its checks pass, or ERROR_SAVING if they
                    // fail.
                    setStatus(PlaylistStatus.SAVING);

                    // get the filename
                    String filename =intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                    // Saves whatever playlist is current at this moment; a null playlist leads to
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, filename);

                }   // intent == ACTION_SAVE_PLAYLIST
            // --------------------------------------------------
            // action CANCEL
            // --------------------------------------------------
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread before super queues the intent, so a CANCEL takes effect while the
     * worker is still busy instead of waiting behind it. The intent is still passed on to super
     * and later reaches onHandleIntent, where the CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // set a flag indicating we're cancelled and
        // cancel the current load, save or expansion, if any
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a new loader for each call and stores it in the field so a cancel can reach it.
     * Staleness is diff = now − file timestamp. With the 86400000 default, a file written 25 hours
     * ago gives diff 90000000 > limit → STALE and null. One written 1 hour ago gives 3600000 →
     * createPlaylist and FRESH. A timestamp in the future gives a negative diff, which also counts
     * as STALE. If the loader is cancelled or fails without throwing, the status stays LOADING and
     * null is returned.
     */
    private Playlist loadPlaylist(String playlistName, long ageLimit) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                long timeNow = System.currentTimeMillis();
                playlistStorage.load(this, playlistName);
                // skip if cancelled or failed
                if ((!playlistStorage.isCancelled()) && (!playlistStorage.hasFailed())) {
                    long fileTime = playlistStorage.timestamp;
                    long diff = timeNow - fileTime;
                    if ((ageLimit > 0) && ((diff < 0) || (diff > ageLimit)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader, stored in the field like loads are, writes it to
     * filename, then broadcasts SAVED with the filename or an error with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }   // invalid filename or null playlist
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
           
                    Intent pl_intent = new Intent();
                    pl_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    pl_intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    sendBroadcast(pl_intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }   // exception saving playlist
            }
        }
    }

    /**
     * The field is updated first because broadcastError reads it. commit() writes synchronously,
     * so readStatus sees the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // write status to shared preferences
        SharedPreferences sp = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString(STATUS_KEY, newStatus.name());
                se.commit();
            }
        }
    }

    /**
     * Must run after setStatus, because the status extra is taken from the field at call time. The
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent pl_intent = new Intent();
        pl_intent.setAction(BROADCAST_PLAYLIST_ERROR);
        pl_intent.addCategory(Intent.CATEGORY_DEFAULT);

        //broadcast status in case we want to take action
        pl_intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null)
            pl_intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        if (playlistId != null)
            pl_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(pl_intent);
    }
}
