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
 * Background service to manage loading, expansion and saving of
 * playlist objects.  The service runs as an IntentService so it can perform
 * work in the background.  Progress of the background task is communicated
 * to various parts of the application through broadcasts and through a
 * status value kept in shared preferences.
 * <p>
 * To start the background service, an Intent is sent, indicating the work
 * which the service should perform, along with any extra data required
 * during the operation.  Note that the {@code Context} that sends this Intent
 * should register receivers to accept broadcasts corresponding to the possible
 * states when load/save/expansion operations can succeed or fail.
 * </p>
 * The {@link android.content.BroadcastReceiver} should be prepared to receive
 * broadcasts indicating that the loading/expansion operation has completed
 * ({@code ACTION_PLAYLIST_LOADED} or {@code ACTION_PLAYLIST_EXPANDED}),
 * that it didn't load ({@code ACTION_PLAYLIST_NOT_LOADED}) or that it failed
 * or was cancelled ({@code ACTION_ERROR}, with the status in {@code EXTRA_STATUS}).
 */
public class Podcast25968_PlaylistManager extends IntentService {

    /**
     * Broadcast action that indicates the {@link Playlist} was loaded
     * successfully.  When the service broadcasts it, it will also contain the
     * {@code EXTRA_FILENAME} field to indicate the file name from which the
     * playlist was loaded.  When the playlist is loaded, its reference is
     * stored in an internal class field and can be retrieved using
     * {@code getCurrentPlaylist}.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The action indicates that the playlist was successfully saved.
     */
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action that indicates the {@link Playlist} was expanded
     * successfully.  It carries the playlist ID in {@code EXTRA_PLAYLIST_ID}.
     */
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action that indicates that the loading operation failed.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action that indicates the operation was stopped due to
     * an error or a cancellation.
     */
    static final String ACTION_ERROR = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.ERROR";

    /**
     * Action intent to instruct the service to load a playlist. This should be
     * called through an Intent, along with {@code EXTRA_FILENAME} which is the name of a file from which
     * the playlist will be loaded. The broadcast receiver is listening for one of the actions:<br>
     * {@code PLAYLIST_LOADED}<br/>
     * {@code PLAYLIST_NOT_LOADED}<br/>
     * {@code ERROR}<br/>
     */
    static final String ACTION_LOAD = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.action.LOAD";

    /**
     * Action intent to instruct the service to expand the loaded playlist.  This action can be sent along with
     * {@code EXTRA_FILENAME} to specify the name under which the expanded playlist should be saved
     * (if {@code EXTRA_SAVE_AFTER_EXPANDING} is set), or an empty string indicating the
     * playlist should not be saved.
     */
    static final String ACTION_EXPAND = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.action.EXPAND";

    /**
     * Action intent to instruct the service to save a previously-loaded playlist
     * under the specified file name.
     */
    static final String ACTION_SAVE = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.action.SAVE";

    /**
     * Action intent to instruct the service to cancel the current background operation,
     * whether it is loading or expanding.  This intent doesn't require any extra information.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.action.CANCEL";

    /**
     * Name of the extra holding the file name a {@link Playlist} is loaded from or saved to.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME";

    /**
     * Name of the extra element to hold the playlist ID of the playlist being expanded.  This
     * extra is used by {@code ACTION_ERROR} to indicate which playlist was supposed to be expanded.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra value that indicates the maximum age (in milliseconds) of the file to load.  If the
     * file is older, the playlist is not loaded.  A value of 0 or less means the playlist never
     * expires.  The default value for this extra is one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra value to indicate the resource file identifier for the list of {@code String} values that
     * represent each file in a playlist.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra value to indicate the resource file identifier for the list of {@code String} values that
     * represent the title of each file in a playlist.
     */
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra value to indicate the resource file identifier for the list of {@code String} values that
     * represent the description of each file in a playlist.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra value to indicate the resource file identifier for the list of {@code String} values that
     * represent the type of file for each file in a playlist.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean flag extra indicating the service should save the {@link Playlist} after it has expanded it.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the extra value that holds status information about the current
     * state of the playlist being loaded, expanded or saved.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS";

    /**
     * Shared preferences area that contains the current status of the
     * PlaylistManager intent service.
     *
     * @see #setStatus(PlaylistStatus)
     * @see #readStatus(android.content.ContextWrapper)
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager";

    /**
     * Indicates a loaded {@link Playlist} object which the {@code PlaylistManager}
     * maintains in its private class field.  When the {@code PLAYLIST_LOADED}
     * action is fired, then the playlist will be available using the
     * {@code getCurrentPlaylist} method.
     *
     * @see #ACTION_PLAYLIST_LOADED
     */
    private static Playlist loadedPlaylist;

    
    /** Status of the work being performed by the background task. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Loader used for the most recent load or save operation. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /** Expander used for the most recent expansion. */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * {@code true} when the background task has been cancelled
     * by a request to cancel the load/expand operation.
     */
    private volatile boolean cancelled;
    
    /**
     * The default constructor calls the super-constructor with the name
     * of the {@code IntentService} as {@code Podcast25968_PlaylistManager}.
     */
    public Podcast25968_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast25968_PlaylistManager");
    }

    /**
     * Provides a way to retrieve the {@link Playlist} that
     * was loaded or expanded by the {@code PlaylistManager}.
     *
     * @return A reference to a {@link Playlist} object, or {@code null} if the {@code PlaylistManager} hasn't loaded
     *         one yet.
     * @see #loadedPlaylist
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so it is shared by every instance of the service and by callers. It
        // outlives the service as long as the process is alive.
        return loadedPlaylist;
    }

    /**
     * Loads the playlist specified by the given file name.  The status is set to {@code STALE}, {@code FRESH},
     * {@code NOT_FOUND} or {@code ERROR_LOADING} depending on the outcome.
     *
     * @param filename The name of a file to load.
     * @param maxAgeMillis The maximum age of the file before it should be considered too old to load.  If the file
     *                     is younger than or equal to this age, then it is loaded.  Otherwise, it is not loaded.
     *                     If the max age is 0 or less, then the file loads regardless of its age.
     *
     * @return The loaded playlist, or {@code null} if it wasn't loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading starts, so the file's age is measured from the
                // start of the request, not from when reading ends.
                long now = System.currentTimeMillis(); // now
                playlistLoader.load(this, filename);
                // The load counts only if the loader reports neither cancelled nor failed
                // afterwards; in any other case no status is set here, and onHandleIntent decides
                // from the cancel flags.
                boolean loaded = !(playlistLoader.isCancelled() || playlistLoader.hasFailed()); // false if cancelled

                if (loaded) {
                    long fileAge = (now - playlistLoader.timestamp); // its age
                    // A file dated in the future (negative age) is rejected unless maxAgeMillis is
                    // 0 or less. For example, with the default of 86,400,000 ms, a file modified
                    // 90,000,000 ms ago is STALE, and one modified 3,600,000 ms ago is FRESH.
                    loaded = (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis));
                    if (!loaded) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Reads the status value from shared app preferences and parses it to get the current value that the
     * PlaylistManager is in.  This method is typically called by activities that need to determine if the
     * playlist manager service is currently loading/saving a playlist or if it was stopped
     * before finishing.  If the state information isn't found, then {@code PlaylistStatus.UNKNOWN} is
     * returned.
     *
     * @param contextWrapper The application's context wrapper object.
     * @return As indicated above.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Podcast25968_PlaylistManager.PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string matches no
            // PlaylistStatus constant, so only names written by setStatus should ever be stored
            // under STATUS.
            currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", currentStatus.name()));
        }
        return currentStatus;
    }

    /**
     * Replaces the playlist held by the {@code PlaylistManager}.
     *
     * @param playlist A reference to a playlist object that's in-memory.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the {@link Playlist} under the specified file name.  The status is updated so other
     * components in the application will know the state of the save operation.  If the save
     * operation fails, {@code ACTION_ERROR} is sent back.  Otherwise, a {@code ACTION_PLAYLIST_SAVED} is
     * broadcast.
     *
     * @param playlist A reference to a valid playlist object that's in-memory.
     * @param filename The name of the file to save (shouldn't be blank or {@code null}).
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the loader entirely and goes straight
        // to ERROR_SAVING and ACTION_ERROR.
        boolean error = (playlist == null || filename == null || "".equals(filename));
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Podcast25968_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    error = false;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the PlaylistManager status using the specified value.  The status value is written into the application's
     * private shared preferences area under the key {@code STATUS} so other components can
     * read the latest status by invoking {@code readStatus(android.content.ContextWrapper)}.
     *
     *@param newStatus  the status to assign to the PlaylistManager.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy feeds EXTRA_STATUS in broadcasts and the check in onDestroy. The
        // preference copy serves other components through readStatus.
        status = newStatus;
        // Time to write this to the application preferences.
        SharedPreferences prefs = getSharedPreferences(Podcast25968_PlaylistManager.PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the status is persisted before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * When an error occurs, this method is called to communicate in a broadcast intent
     * the current status of the operation.  For example, whether a load operation was
     * cancelled, or whether saving/expanding failed or was cancelled.
     *
     * @param filename If not {@code null} then the file involved in the operation (typically for load/save operations)
     * @param playlistId The playlist involved in the operation (typically for expand operations)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        // Put the status extra into the broadcast intent.  Include the filename and/or playlist ID
        // of the operation that encountered this error.
        broadcastIntent.setAction(Podcast25968_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is read from the in-memory status, so callers must call setStatus with the
        // failure status before calling this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Helper method to determine whether the playlist manager is in the midst of
     * expanding a playlist since its current status is {@code EXPANDING}.
     *
     * @param contextWrapper The application's context wrapper object.
     * @return {@code true} if the current status is {@code EXPANDING}
     * @see #readStatus(android.content.ContextWrapper) 
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to determine whether the playlist manager is loading or expanding
     * a playlist.
     *
     * @param contextWrapper The application's context wrapper object.
     * @return {@code true} if the current status is {@code LOADING} or {@code EXPANDING}
     * @see #readStatus(android.content.ContextWrapper)
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to determine whether the playlist manager is saving or expanding
     * a playlist.
     *
     * @param contextWrapper The application's context wrapper object.
     * @return {@code true} if the current status is {@code SAVING} or {@code EXPANDING}
     * @see #readStatus(android.content.ContextWrapper)
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a running load (unless a save operation is underway) and a running expansion
     * before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A running save is left alone. Only loads and expansions are cancelled when the service
        // is torn down.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Processes the {@link Intent} that started the service.  This method decodes the intent
     * to determine what work to perform.  Intents that ask the service to load a playlist should contain
     * the name of the {@code filename} as an extra parameter.
     * <p>
     * The service broadcasts back to the {@link android.content.BroadcastReceiver} in different situations,
     * so receivers should be prepared to listen for all of these different actions, though some of them
     * are more relevant than others depending on what the service is being asked to do. 
     * </p>
     * @param intent Typically an {@code ACTION_LOAD}, {@code ACTION_EXPAND} or {@code ACTION_SAVE} action.
     * @see #readStatus(android.content.ContextWrapper)
     * @see #ACTION_EXPAND
     * @see #ACTION_LOAD 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. The
                // long literal keeps the product in long arithmetic.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000L));
                // An empty or missing filename fails before any file access, and the error
                // broadcast then carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancelled by request, by the loader or by the expander?
                    boolean cancelled = (this.cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled());
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Playlist wasn't loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader produced nothing without
                        // raising an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so a receiver calling
                        // getCurrentPlaylist on PLAYLIST_LOADED already sees it.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // We must have a loaded playlist now.  Do the expansion.  The playlist ID is kept
                // so error broadcasts can contain it.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist held in the static field, so an earlier
                // ACTION_LOAD or setCurrentPlaylist call is required; otherwise ERROR_EXPANDING is
                // broadcast with no ID.
                final Playlist playlist = Podcast25968_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource ID defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for it, so callers must supply all four IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces saving off. A missing filename (null) still
                    // reads the flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(playlistFilename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                    Playlist expandedPlaylist = null;
                    final boolean cancelledBeforeExpanding = cancelled;
                    // A cancel received before expansion begins skips the resource reads and the
                    // expander altogether.
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] fileUrls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                expandedPlaylist = playlistExpander.expand(fileUrls, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces loadedPlaylist and never sends PLAYLIST_EXPANDED.
                    if (cancelledBeforeExpanding) {
                        // The cancellation has already been broadcast above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so receivers and any later ACTION_SAVE work with the expanded
                            // version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or ACTION_ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Just set the error status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded yet, loadedPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }

        }
    }

    /**
     * the {@code onStartCommand} method is responsible for checking the intent to see whether the operation is being
     * cancelled.  If so, this method will set the {@code cancelled} flag to {@code true}, cancel the loader and
     * expander and stop the service.
     * @param intent Typically an {@code ACTION_LOAD} or {@code ACTION_EXPAND} action.
     * @param flags {@inheritDoc}
     * @param startId {@inheritDoc}
     * @return {@inheritDoc}
     *
     * @see #ACTION_CANCEL
     * @see #cancelled
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // IntentService queues intents and handles them one at a time on its worker thread, so
            // a cancel handled in onHandleIntent would only run after the current load or expand
            // had finished. Checking here, on the caller's thread, lets the flag and the loader
            // and expander states change while that work is still in progress.
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf ends the service, and onDestroy then repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, so it is queued like any other;
        // onHandleIntent later receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
