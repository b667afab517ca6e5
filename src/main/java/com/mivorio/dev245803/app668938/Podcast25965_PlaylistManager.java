/*
 * Runs playlist load, expand and save requests one after another on an IntentService worker
 * thread, and keeps one static current playlist shared between requests. A load reads a file
 * through Playlist.PlaylistLoader and accepts it only if its timestamp is within the requested
 * maximum age. An expand builds a new playlist from four string-array resources and can then go on
 * to a save. Each status change goes through setStatus, which writes it to private shared
 * preferences so readStatus and the is... helpers can query it from another component. Cancel
 * requests skip the queue in onStartCommand and set flags that the worker checks after a load and
 * before an expand.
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
 * Runs load, expand and save requests one at a time on a worker thread. Results go out as
 * broadcasts with CATEGORY_DEFAULT, and the status is also persisted so other components can read
 * it with readStatus().
 */
public class Podcast25965_PlaylistManager extends IntentService
{
    /**
     * Preference file and key shared by setStatus and readStatus, so both must use the same pair.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Public extra keys, so broadcast receivers can read the status, playlist id and requested
     * maximum age.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app668938.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app668938.Podcast25965.PlaylistManager.broadcast.ERROR";

    /**
     * Default maximum age for a load when the intent has no EXTRA_MAX_AGE_MILLISECS, 24 × 60 × 60
     * × 1000 = 86400000 ms.
     */
    public static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static, so the loaded or expanded playlist is still there for later requests and for other
     * components after the service instance is destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is young enough; otherwise it
     * returns null. A missing file sets NOT_FOUND, an IOException sets ERROR_LOADING and an old
     * file sets STALE, but a cancelled or failed load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        //Check if we can / should load the file.
        Playlist result = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // this load cancelled from the main thread.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null)
        {
            try
            {
                //Record time before load.
                long now = System.currentTimeMillis();

                playlistStorage.load(this, filename);

                if (playlistStorage.isCancelled() || playlistStorage.hasFailed())
                {
                    //Cancelled or error.
                }
                else
                {
                    //Load succeeded. Check how old the file is.
                    long diff = now - playlistStorage.timestamp;
                    // A maxAge of zero or less turns off the age check. Example: with 86400000 and
                    // a file saved two hours ago, diff is 7200000, so the status is FRESH. A
                    // timestamp in the future gives a negative diff, so the status is STALE.
                    if (maxAgeMillisecs <= 0L || (diff >= 0L && diff <= maxAgeMillisecs))
                    {
                        //File is new enough. Get playlist from it.
                        result = playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all leave saved false and end
     * in ERROR_SAVING plus an error broadcast carrying the filename. Setting SAVING first stops
     * onDestroy from cancelling the loader during the write.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null)
            {
                try
                {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    //Broadcast playlist saved
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        if (!saved)
        {
            //Invalid arguments or saving failed: set error status and broadcast error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is in preferences before this method
     * returns and readStatus sees it right away.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        //Persist status so it can be read with readStatus().
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        //Persisted status, written by setStatus().
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * The is... helpers report the last persisted status, not whether a request is running at this
     * moment.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Includes the current status name, so receivers can tell which failure or cancellation caused
     * the error broadcast.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    public Podcast25965_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Podcast25965_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * While saving, the loader is not cancelled, so a save in progress through playlistStorage can
     * finish. A running expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        //Cancel loading / expanding if being destroyed.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStorage != null)
            {
                if (playlistStorage.isPending() || playlistStorage.isRunning())
                {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the request in progress. The cancel intent is still queued through
     * super, and onHandleIntent ignores it there. cancelled is never reset, so for the rest of
     * this instance later loads and expands report cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistStorage != null)
                {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // request, including the early error below.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a load that finished but raced
                // with a cancel still reports CANCELLED_LOADING.
                if (cancelled
                    || (playlistStorage != null && playlistStorage.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    //Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loadedPlaylist != null)
                {
                    //Successfully loaded playlist.
                    if (loadedPlaylist != null)
                    {
                        //Broadcast and set current playlist
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = loadedPlaylist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistIntent);
                    }
                }
                else
                {
                    //Load failed.
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                //Expand current playlist.
                Playlist current = currentPlaylist;
                if (current != null)
                {
                    String filename;
                    boolean save = false;
                    String playlistId = current.id;
                    Playlist expanded = null;

                    // Each missing resource extra defaults to 0, so callers must supply all four
                    // ids as valid string-array resources for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check, so save can be true. savePlaylist then
                    // rejects the null and reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled)
                    {
                        //Cancelled before expansion started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps the same description, image, author and link.
                                playlistExpander.description = current.description;
                                playlistExpander.imageUrl = current.imageUrl;
                                playlistExpander.author = current.author;
                                playlistExpander.link = current.link;

                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any result, and currentPlaylist is left
                    // unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        //Broadcast and set current playlist
                        if (expanded != null)
                        {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast for the same reason as after a load.
                            currentPlaylist = expanded;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(playlistIntent);
                        }

                        // The save runs after EXPANDED has been broadcast, so the status then
                        // moves on to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            //Save new current playlist if requested.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        //Expansion failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    //No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Reports SAVING before the filename is read; savePlaylist sets it again only when
                // its arguments are valid, and otherwise goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //Cancelled actions are handled in onStartCommand, but not in onHandleIntent.
            }
        }
    }
}
