/*
 * An audio service that maps its own action strings onto AudioService playback operations.
 * onStartCommand picks the operation from the intent's action: play, pause, skip, stop, rewind,
 * URL playback or the conditional pause and play variants. All of the playback callbacks here are
 * empty. A play request during playback first seeks back to 0 when the controller allows it. Once
 * the MediaPlayer is prepared, it starts, the state becomes Playing and the notification title is
 * updated.
 */
package com.mivorio.dev245803.app668938;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public final String getPlayAction() {return "com.mivorio.dev245803.app668938.soundboard.action.PLAY";}
    @Override
    public final String getPauseAction() {return "com.mivorio.dev245803.app668938.soundboard.action.PAUSE";}
    @Override
    public final String getStopAction() {return "com.mivorio.dev245803.app668938.soundboard.action.STOP";}
    @Override
    public final String getNextAction() {return "com.mivorio.dev245803.app668938.soundboard.action.SKIP";}
    @Override
    public final String getPrevAction() {return "com.mivorio.dev245803.app668938.soundboard.action.REWIND";}

    @Override
    final int getServiceType() {return 1;}
    @Override
    final int getSourceType() {return AudioAttributes.CONTENT_TYPE_MUSIC;}

    @Override
    protected final void onPlaybackStarted() {}
    @Override
    protected final void onPlaybackPaused() {}
    @Override
    protected final void onPlaybackStopped() {}
    @Override
    protected final void onPlaybackCompleted() {}
    @Override
    protected final void onTrackChanged(final String id) {}
    @Override
    protected final void onProgress(final String url, final long progress) {}

    /**
     * Marks the focus state as focused once a focus request succeeds.
     */
    @Override
    final void resetStoppedState() {
        // When focus is already held, no new request is sent.
        if (focusState != AudioService.FocusState.FOCUSED) {
            // Asks for transient focus that lets other audio duck; if focus is null or the request
            // fails, focusState keeps its earlier value.
            if ((focus != null) && (focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))) {
                focusState = AudioService.FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void playTrack(final Intent intent) {
        // Seeks to 0 only while playing and only with SEEK_TO support; the base playTrack runs in
        // every case.
        if (playbackState == PlaybackState.Playing) {
            if ((controller != null) && controller.supports(PlaybackController.Capability.SEEK_TO)) {
                controller.seek(0);
            }
        }
        super.playTrack(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts the player once it is ready and marks the service as Playing, then appends the
        // localized playing label to the title in the notification.
        mp.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action that matches none of the checks below does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
            	playTrack(intent);
            } else if (getPauseAction().equals(action)) {
            	pause(true);
            } else if (getNextAction().equals(action)) {
            	skip();
            } else if (getStopAction().equals(action)) {
            	stop();
            } else if (getPrevAction().equals(action)) {
            	rewind();
            } else if ("com.mivorio.dev245803.app668938.soundboard.action.URL".equals(action)) {
            	playUrl(intent);
            } else if ("com.mivorio.dev245803.app668938.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev245803.app668938.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed until a new start command arrives.
        return START_NOT_STICKY;
    }
}
