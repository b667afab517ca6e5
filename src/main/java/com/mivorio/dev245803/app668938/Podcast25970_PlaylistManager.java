/*
 * Background service that loads a playlist from a named file, rebuilds the current playlist from
 * string-array resources, and saves it, reporting each outcome by broadcast. Intents are handled
 * one at a time on the IntentService worker thread in onHandleIntent. A CANCEL intent is caught
 * earlier in onStartCommand on the main thread, which sets the cancelled flag and cancels whatever
 * loader or expander the worker is using; this is why those fields are volatile. Every status
 * change goes through setStatus, which keeps it in a field and writes it to shared preferences, so
 * readStatus and the isXxx helpers can query it from other components. The static currentPlaylist
 * is the input for EXPAND and SAVE, so it must be set by a LOAD or setCurrentPlaylist first.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast25970_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent in onStartCommand and read by the worker in onHandleIntent;
     * nothing shown resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, and onDestroy reads it to decide whether the loader may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast25970_PlaylistManager() {
        super("Podcast25970_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file's
     * timestamp is within maxAgeMillis; otherwise returns null. A cancelled or failed load leaves
     * the status unchanged (LOADING when called from onHandleIntent). FileNotFoundException must
     * be caught before IOException because it is a subclass, and the reverse order does not
     * compile.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load so the age is measured from the moment loading began, not
                // from when it finished.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // A maxAgeMillis of zero or less turns off the age check. For example, with
                    // the one-day default of 86,400,000 ms and a timestamp two days old, age is
                    // 172,800,000 > 86,400,000, so the status is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also STALE.
                    if (!(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper without access to the
     * service instance. If the key is absent it returns UNKNOWN; valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preference file name and the "STATUS" key must match those used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
     * broadcast, as does an IOException from save. SAVING is set first so that onDestroy leaves
     * the loader running during the write.
     */
    private void savePlaylist(Playlist outputPlaylist, String filename) {
        if (outputPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(outputPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // Returning here skips the error reporting below, which runs for every path
                    // that did not save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the name is written with commit, which writes
     * synchronously. This means readers of the preferences see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status field, so callers set the error status before
     * calling this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * These helpers compare the persisted status, not the field, so they reflect the most recent
     * setStatus from any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled only when the status is not SAVING, so a save
        // in progress is not cut off. An active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean error = false;

            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.action.LOAD".equals(action)) {
                Playlist result = null;
                boolean fresh = false;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
                // When the intent has no MAX_AGE extra, files up to one day old are accepted.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and takes precedence over a result; &&
                    // binds tighter than ||, so each object is null-checked before its isCancelled
                    // call.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        error = true;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        fresh = true;
                    }
                } else {
                    error = true;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                if (fresh == true && result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    broadcast.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } else if (!error) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist result = null;
                boolean expanded = false;
                setStatus(PlaylistStatus.EXPANDING);
                // The input is whatever currentPlaylist holds at this moment; if it is null, the
                // else branch at the end reports ERROR_EXPANDING with no playlist id.
                final Playlist inputPlaylist = currentPlaylist;
                String inputPlaylistId = null;
                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                    // Each array resource id defaults to 0 when the extra is missing.
                    final int filesResID = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
                    // Saving requires SAVE_AFTER_EXPANDING to be true and a non-empty filename. A
                    // missing (null) filename passes this check, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean save = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled) {
                        if (inputPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                                if (expander != null) {
                                    String[] allfiles = resources.getStringArray(filesResID);
                                    String[] alltitles = resources.getStringArray(titlesResID);
                                    String[] alldescriptions = resources.getStringArray(descriptionsResID);
                                    String[] alltracktypes = resources.getStringArray(trackTypesResID);
                                    expander.description = inputPlaylist.description;
                                    expander.link = inputPlaylist.link;
                                    expander.author = inputPlaylist.author;
                                    expander.imageUrl = inputPlaylist.imageUrl;
                                    // The expander is seeded with the input's id, title and
                                    // metadata, then given the four arrays, and build produces the
                                    // new playlist.
                                    result = expander.expand(allfiles, alltitles, alldescriptions, alltracktypes).build();
                                }
                            }
                        }
                    } else {
                        error = true;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    // Checked again after expansion, because a CANCEL handled on the main thread
                    // can call expander.cancel while expand is running.
                    if (expander != null && expander.isCancelled()) {
                        error = true;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (result != null) {
                        expanded = true;
                    }
                    if (expanded == true && result != null) {
                        // EXPANDED is set and broadcast before the optional save, so listeners
                        // learn of the expansion even if the save then reports ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcast.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        sendBroadcast(broadcast);
                        if (save)
                        {
                            savePlaylist(result, saveFilename);
                        }
                    } else if (!error) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first makes the status
                // visible before the filename is read.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app668938.Podcast25970.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                        // The loader is cancelled by setting its state directly, while the
                        // expander has its own cancel method.
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any pending or running loader
                // or expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
