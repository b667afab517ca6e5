/*
 * Screens bind the service (onBind hands out a ServiceBinder), give it a Playlist with
 * setPlaylist, and send it action intents that onStartCommand routes to playTrack, pause, stop,
 * skip or rewind. Each new track goes through play(), which picks a downloaded copy, an asset path
 * or the URI, and then load(), which builds a fresh MediaPlayer and prepares it asynchronously;
 * onPrepared then starts it and puts the service in the foreground. Completion advances the
 * playlist, and errors end in fail(). Every state change passes through setPlaybackState, which
 * mirrors the state into the playlist, starts or stops the progress task and broadcasts it.
 */
package com.mivorio.dev245803.app668938;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player of the podcast screens. A screen binds it, hands it its playlist and sends it the
 * actions below as intents; the service plays the playlist's tracks with a MediaPlayer and tells
 * the screens what it does by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    public enum FocusState { NO_FOCUS, FOCUSED }

    /** Seeks in the track the player holds. */
    static class PlaybackController {
        enum Capability { SEEK_TO }

        private final MediaPlayer player;

        PlaybackController(MediaPlayer player) {
            this.player = player;
        }

        /** A live stream has no duration, so it can't seek. */
        boolean supports(Capability capability) {
            // The capability argument is not looked at: every query is answered by whether the
            // player reports a positive duration.
            return player.getDuration() > 0;
        }

        void seek(int ms) {
            player.seekTo(ms);
        }
    }

    /** Holds the audio focus for the service; losing it pauses playback. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Read when the helper is made in onCreate, once the service has its context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            // Clearing the state here makes the next resetStoppedState ask the AudioManager again.
            focusState = FocusState.NO_FOCUS;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every loss is negative
            if (focusChange < 0) {
                // Every loss, including a duckable one, pauses; pause(false) keeps the listener
                // registered, and a later gain is not acted on, so playback stays paused.
                focusState = FocusState.NO_FOCUS;
                if (isPlaying()) {
                    pause(false);
                }
            }
        }
    }

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** Which player this service is: broadcasts carry it as PLAYER_TYPE (2 = the podcast player). */
    public int playerType = getServiceType();
    public PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * -1 when the player holds no playlist track, as after playUrl.
     */
    public int currentTrackIndex = -1;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper focus;
    PlaybackController controller;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;
    private boolean active;
    /**
     * Milliseconds to seek to once prepared; 0 and -1 (no SEEK_TO extra) both start at the
     * beginning.
     */
    private int pendingSeek;
    private String nowPlayingText;
    private PeriodicTask progressTask;
    private CacheSource cache;

    /** The download cache, asked for a downloaded copy of each remote track before it is streamed. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Binding is asynchronous, so cache stays null until this runs, and in the meantime
            // play() streams remote tracks without checking for a download.
            cache = (CacheSource) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * onStartCommand compares each intent's action with these getters, so they name the actions
     * the service answers.
     */
    public String getPlayAction() {return "com.mivorio.dev245803.app668938.audio.action.PLAY";}
    public String getPauseAction() {return "com.mivorio.dev245803.app668938.audio.action.PAUSE";}
    public String getStopAction() {return "com.mivorio.dev245803.app668938.audio.action.STOP";}
    public String getNextAction() {return "com.mivorio.dev245803.app668938.audio.action.NEXT";}
    public String getPrevAction() {return "com.mivorio.dev245803.app668938.audio.action.PREVIOUS";}

    int getServiceType() {return 2;}
    /** The content type of what the player plays (AudioAttributes.CONTENT_TYPE_*). */
    int getSourceType() {return AudioAttributes.CONTENT_TYPE_SPEECH;}

    @Override
    public void onCreate() {
        super.onCreate();
        focus = new AudioFocusHelper();
        progressTask = new PeriodicTask(new Runnable() {
            @Override
            public void run() {
                onProgress(currentItem != null ? currentItem.uri : null, getPosition());
            }
        });
        // The cache service is created if needed and stays bound for the whole life of this
        // service; onDestroy unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // START only records the player type and plays nothing.
            if ("com.mivorio.dev245803.app668938.audio.action.START".equals(action)) {
                playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", playerType);
            } else if (getPlayAction().equals(action)) {
                playTrack(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                rewind();
            }
        }
        // If the process is killed, the system does not recreate the service unless start intents
        // are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The progress task goes first: its runnable calls getPosition, which would read the
        // released, nulled player while the state still says Playing or Paused.
        progressTask.stop();
        releasePlayer();
        focus.abandonFocus();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** @return whether a screen has put the service to use */
    public boolean isActive() {
        return active;
    }

    /** @return the item loaded in the player, or AudioItem.empty() (the episode screens read its uri at once) */
    public AudioItem getCurrentItem() {
        // The empty item has a null uri, so callers never get a null item but must still handle a
        // null uri.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean isPlayingLocalFile() {
        return currentItem != null && !streaming;
    }

    public int getPosition() {
        // Preparing and Stopped both report 0, so a position read during preparation never touches
        // the player.
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        // Ignored while preparing; a new track's start position goes through SEEK_TO and
        // pendingSeek instead.
        if (isPrepared() && controller.supports(PlaybackController.Capability.SEEK_TO)) {
            controller.seek(ms);
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return (playlist != null && playlist.playbackOrder != null) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** @return the text of the notification, or no_track when nothing has played */
    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    String getTitle() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    /**
     * Plays the track at TRACK_INDEX (the playlist's current track without it, the first when there
     * is none). The track already in the player resumes where it is, or at SEEK_TO when given;
     * another track starts at SEEK_TO.
     */
    void playTrack(Intent intent) {
        // Read before the playlist check, so the type is updated even when there is nothing to
        // play.
        playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (index == -1) {
            // no current track yet: Play starts the list from its first track
            index = 0;
        }
        int seekTo = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", -1);
        // Resumes in place only when the index, the prepared player and the item's URI all match.
        // Example: with no TRACK_INDEX, playlist index 3, the player paused on track 3 and SEEK_TO
        // 30000, it seeks to 30000 and starts; had track 3 been stopped instead, play(3, 30000)
        // would load it again.
        if (index == currentTrackIndex && isPrepared() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // When it is already playing, only the seek above applies.
            if (!player.isPlaying()) {
                resetStoppedState();
                player.start();
                setPlaybackState(PlaybackState.Playing);
            }
        } else {
            play(index, seekTo);
        }
    }

    /** Plays the address in the intent's data. */
    void playUrl(Intent intent) {
        // Clearing the item and index makes the next playTrack load a playlist track afresh; with
        // currentItem null, isStreaming and isPlayingLocalFile both return false and the
        // now-playing text becomes empty.
        currentTrackIndex = -1;
        currentItem = null;
        pendingSeek = 0;
        streaming = true;
        load(intent.getDataString(), false);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            playTrack(intent);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void pause(boolean abandonFocus) {
        // Does nothing while preparing or stopped.
        if (isPrepared()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            if (abandonFocus) {
                focus.abandonFocus();
            }
        }
    }

    void stop() {
        // stopForeground(true) also removes the playback notification. currentItem and
        // currentTrackIndex are kept, but since the state is no longer prepared, the next
        // playTrack reloads the track.
        releasePlayer();
        focus.abandonFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
    }

    /** Plays the next track. */
    void skip() {
        if (playlist != null && playlist.size() > 0) {
            // MANUAL, unlike the AUTOMATIC step in onPlaybackCompleted, marks a requested move;
            // play then starts at 0 and does nothing if the new index holds no item.
            playlist.advance(Playlist.NavigationMode.MANUAL);
            play(playlist.getCurrentIndex(), 0);
        }
    }

    /** Plays the previous track. */
    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            // Works like skip, but steps back with previous().
            playlist.previous();
            play(playlist.getCurrentIndex(), 0);
        }
    }

    /** Takes the audio focus before playback starts. */
    void resetStoppedState() {
        // A refused request leaves NO_FOCUS and playback goes ahead anyway; the next start asks
        // again.
        if (focusState != FocusState.FOCUSED && focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.FOCUSED;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist carries the same state, so anything holding the playlist sees the service's
        // state.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Playing) {
            onPlaybackStarted();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
        // The hooks run before the broadcast, which carries the state's name, the player type and
        // currentItem; currentItem is null after playUrl.
        Intent intent = new Intent("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev245803.app668938.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    void updateNotification(String text) {
        // Only stores the text and announces it; the notification itself changes when
        // refreshNotification runs, which is why onPrepared calls this first.
        nowPlayingText = text;
        sendBroadcast(new Intent("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    /** Shows the now-playing text in the notification that keeps the service in the foreground. */
    void refreshNotification() {
        // A channel is required from Android O on; creating one that already exists leaves it as
        // it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .build();
        // Reusing NOTIFICATION_ID replaces the earlier notification rather than adding a second
        // one.
        startForeground(NOTIFICATION_ID, notification);
    }

    protected void onPlaybackStarted() {
        progressTask.start();
    }

    protected void onPlaybackPaused() {
        progressTask.stop();
    }

    protected void onPlaybackStopped() {
        progressTask.stop();
    }

    /** Moves on as the playlist's repeat mode and order say, or stops. */
    protected void onPlaybackCompleted() {
        if (playlist != null) {
            playlist.advance(Playlist.NavigationMode.AUTOMATIC);
            // If the index is not valid after advancing, playback ends through stop().
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex(), 0);
                return;
            }
        }
        stop();
    }

    protected void onTrackChanged(String id) {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
        // The broadcast gives the new index, not the id passed in.
        intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", currentTrackIndex);
        sendBroadcast(intent);
    }

    protected void onProgress(String url, long progress) {
        Intent intent = new Intent("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
        // Position in milliseconds, narrowed to int; FILE is null when no playlist item is loaded.
        intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", (int) progress);
        intent.putExtra("com.mivorio.dev245803.app668938.extra.FILE", url);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applies the seek saved by play(); seekTo() can't be used before this point because the
        // state was still Preparing.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        mp.start();
        setPlaybackState(PlaybackState.Playing);
        // The text is set first, then the foreground notification that shows it.
        updateNotification(getTitle());
        refreshNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    /** Loads the playlist's track at the index into a new player. */
    private void play(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Compared before currentItem is replaced, so TRACK_CHANGED goes out when the track's URI
        // differs from the loaded one; replaying the same track sends none.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentTrackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        if (changed) {
            onTrackChanged(item.uri);
        }
        streaming = item.isRemote();
        String path = item.uri;
        // Example: a REMOTE item the cache reports as downloaded plays from its file path and
        // counts as not streaming; an ASSET item "ep1.mp3" in folder "show" is opened as
        // "show/ep1.mp3".
        if (streaming && cache != null && cache.isDownloaded(item.uri)) {
            path = cache.getFilePath(item.uri);
            streaming = false;
        } else if (item.isAsset() && playlist.folder != null) {
            path = playlist.folder + "/" + item.uri;
        }
        load(path, item.isAsset());
    }

    private void load(String path, boolean asset) {
        // Each load discards the old player and its controller, so the listeners and the seek
        // controller always refer to the player being prepared.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(getSourceType()).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        controller = new PlaybackController(player);
        try {
            if (asset) {
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(path);
            }
            // Focus and the Preparing broadcast come before prepareAsync, whose result arrives
            // later in onPrepared or onError.
            resetStoppedState();
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void fail() {
        // Stopping first means screens get the Stopped state before the ERROR broadcast with its
        // message.
        stop();
        Intent intent = new Intent("com.mivorio.dev245803.app668938.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // The controller goes with its player; seekTo checks isPrepared before using it.
            controller = null;
        }
    }
}
