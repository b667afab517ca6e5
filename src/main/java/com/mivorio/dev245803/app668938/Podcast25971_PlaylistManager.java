/*
 * Loads, expands and saves a podcast playlist on an IntentService worker thread, and reports each
 * outcome as a broadcast. Load, expand and save intents are queued and run one at a time in
 * onHandleIntent. The cancel intent is caught in onStartCommand, so it reaches the loader or
 * expander that is already running. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so the static helpers can check progress without a service instance.
 * The latest loaded or expanded playlist lives in a static field: expand uses it as its source and
 * save writes it out.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class Podcast25971_PlaylistManager extends IntentService {
    /**
     * NAME prefixes the broadcast actions, the intent actions and the preferences file name, so
     * senders and receivers must use these full strings.
     */
    private static final String NAME = "com.mivorio.dev245803.app668938.Podcast25971.PlaylistManager";
    // Extras use a prefix without the podcast id
    private static final String EXTRA_PREFIX = "com.mivorio.dev245803.app668938.PlaylistManager";
    private static final String BCAST_ERROR = NAME + ".broadcast.ERROR";
    private static final String BCAST_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED";

    /**
     * The status is stored under the single key STATUS as the name of a PlaylistStatus constant.
     */
    private static final String DEFAULT_PREFS_NAME = NAME;
    private static final String DEFAULT_PREFS_NAME_PREF_STATUS = "STATUS";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_CANCEL = NAME + ".action.CANCEL";
    private static final String ACTION_EXPAND = NAME + ".action.EXPAND";
    private static final String ACTION_LOAD = NAME + ".action.LOAD";
    private static final String ACTION_SAVE = NAME + ".action.SAVE";
    /**
     * Volatile because onStartCommand and onDestroy can mark it CANCELLED while the worker thread
     * is using it; a new one is created for every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set only by the cancel action and never cleared. For the rest of this service instance,
     * loads end as CANCELLED_LOADING and expands end as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the value most recently passed to setStatus; broadcastError and the not-loaded
     * broadcast read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared across the whole process: a successful load or expand sets it, expand and save read
     * it, and other classes reach it through the static accessors.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a Playlist only when the file loads without being cancelled or failing and is no
     * older than maxAge; otherwise it returns null. Status becomes STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING when the loader was cancelled or failed without an
     * exception.
     */
    private Playlist loadPlaylist(String aFilename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before the load, so age is measured from the start of the
                // request.
                Date date = new Date();
                // Load playlist, ignoring it if it is older than maxAge
                playlistFile.load(this, aFilename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = date.getTime() - playlistFile.timestamp;
                    // A maxAge of zero or less turns off the age check. With the one-day default
                    // of 86,400,000 ms, a file stamped two hours ago has age 7,200,000 and loads
                    // as FRESH. A timestamp in the future gives a negative age, which counts as
                    // STALE.
                    if (maxAge <= 0 | (age >= 0 & age <= maxAge)) {
                        result = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = aContext.getSharedPreferences(DEFAULT_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(DEFAULT_PREFS_NAME_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(DEFAULT_PREFS_NAME_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename goes straight to the error path. On success it
     * broadcasts SAVED with the filename and returns early, so the lines at the end run only on
     * bad input or an IOException.
     */
    private void savePlaylist(Playlist aPlaylist, String playlistFilename) {
        // Save the playlist to file
        if (aPlaylist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(aPlaylist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * commit writes synchronously, so the stored status is updated before the worker moves on to
     * its next step.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(DEFAULT_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(DEFAULT_PREFS_NAME_PREF_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the status first. The filename and
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status, so any component with a context can call them.
     */
    static boolean isExpanding(ContextWrapper aContext) {
        return (readStatus(aContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Podcast25971_PlaylistManager() {
        super("Podcast25971_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader marked SAVING is left alone so a save is not cut short, while a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = (Playlist.PlaylistLoader.LoadState.CANCELLED);
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // maxAge defaults to one day when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // The loaded result is discarded when a cancel arrived through the flag, the
                    // loader or the expander.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        // A null result here means stale, not found, an I/O error or a loader
                        // failure; the status extra lets receivers tell these apart.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expansion works from one source even if the
                // static field changes.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the extra is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the source id and title, and the
                                // metadata copied below carries over to the expanded playlist.
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] urls = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descs = res.getStringArray(descsResId);
                                    String[] types = res.getStringArray(typesResId);
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.link = sourcePlaylist.link;
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                    playlist = playlistExpander.expand(urls, titles, descs, types).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }

                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is never published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expanding was asked to stop
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            // Save the playlist to file
                            savePlaylist(playlist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Intents are handled one at a time, so this saves whatever playlist is current
                // once any earlier load or expand has finished.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent runs on the worker thread, so a cancel reaches
     * work in progress. The cancel intent is still passed to super, which queues it; its branch in
     * onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancelling here instead of queueing it
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = (Playlist.PlaylistLoader.LoadState.CANCELLED);
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
