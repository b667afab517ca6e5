/*
 * Tests AudioService and SoundboardService playback through Robolectric's ShadowMediaPlayer. setUp
 * registers each track as 3000 ms of media, builds a two-track playlist, binds a real
 * AudioCacheService and binds the player with the START action. Tests pass intents straight to
 * onStartCommand and advance the main looper's clock to let playback run. They read the state from
 * the last STATE_CHANGED broadcast.
 */
package com.mivorio.dev245803.app668938;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev245803.app668938.";
    /**
     * No server is started; the shadow player serves these sources from the registered MediaInfo.
     */
    private static final String[] TRACKS = {"http://127.0.0.1:8000/one.mp3", "http://127.0.0.1:8000/two.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Each track plays for 3 s, as a device would stream it
        for (String track : TRACKS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new MediaInfo(3000, 0));
        }
        playlist = new Playlist.PlaylistExpander("podcast/list", "List")
                .expand(TRACKS, new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"remote", "remote"})
                .build();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bind to AudioCacheService by component gets this instance's binder, so the player
        // and the test share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        service = bind(AudioService.class);
    }

    /** Binds the service the way the screens do and hands it the playlist. */
    private AudioService bind(Class<? extends AudioService> type) {
        Intent start = new Intent(P + "audio.action.START", null, app, type);
        // Builds the service with the START intent, takes the instance from its ServiceBinder's
        // weak reference, and calls it directly.
        AudioService bound = (AudioService) ((ServiceBinder) Robolectric.buildService(type, start).create().get()
                .onBind(start)).serviceRef.get();
        bound.setPlaylist(playlist);
        // Matches the PLAYER_TYPE extra that send adds and that the Playing broadcast is checked
        // for.
        bound.playerType = 2;
        // Idles so anything posted during binding has run before commands are sent.
        shadowOf(Looper.getMainLooper()).idle();
        return bound;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Reads the state of the newest STATE_CHANGED broadcast; it throws an index error when none
     * was sent.
     */
    private String lastState() {
        List<Intent> states = sent("STATE_CHANGED");
        return states.get(states.size() - 1).getStringExtra(P + "extra.STATE");
    }

    /**
     * Advances the paused main looper's clock, which moves the shadow player's position and fires
     * track completion.
     */
    private void playFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPauseNextStop() {
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        List<Intent> states = sent("STATE_CHANGED");
        Intent playing = states.get(states.size() - 1);
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(TRACKS[0], ((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        playFor(1000);
        assertTrue(service.getPosition() >= 1000);

        send(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());

        send(service.getNextAction(), 0);
        List<Intent> changes = sent("TRACK_CHANGED");
        // Next moves to index 1, and the playlist's own current index follows.
        assertEquals(1, changes.get(changes.size() - 1).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Playing", lastState());
        assertEquals(TRACKS[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getStopAction(), 0);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void repeatOneTrackReplaysAndRepeatOffStopsAfterTheLast() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Drops the broadcasts of the first play, so the next checks see only what the replay
        // sends.
        shadowOf(app).clearBroadcastIntents();
        // 3100 ms passes the 3000 ms track end; with ONE_TRACK, index 1 is prepared and played
        // again without a TRACK_CHANGED.
        playFor(3100);
        assertEquals("Preparing", sent("STATE_CHANGED").get(0).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", lastState());
        assertEquals(1, service.currentTrackIndex);
        assertTrue(sent("TRACK_CHANGED").isEmpty());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off and index 1 being the last track, the next completion ends in Stopped.
        playFor(3100);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void downloadedTrackPlaysFromTheCache() {
        // Marks the first track as downloaded under a file name and registers media for its cache
        // path, so index 0 plays the local file.
        cache.setFileName(TRACKS[0], "one.mp3");
        cache.setDownloaded(TRACKS[0], true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(TRACKS[0])), new MediaInfo(3000, 0));
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlayingLocalFile());
    }

    @Test
    public void failingSourceBroadcastsError() {
        // Setting the second track as the data source throws, which must surface as an ERROR
        // broadcast with a message and a Stopped state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACKS[1]), new IOException("unreachable"));
        send(service.getPlayAction(), 1);
        assertNotNull(sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void soundboardPlaysAndPausesIfPlaying() {
        // Checks that the manifest resolves the soundboard PLAY action to SoundboardService before
        // binding that service in place of the player.
        Intent implicit = new Intent(P + "soundboard.action.PLAY").setPackage(app.getPackageName());
        assertEquals(SoundboardService.class.getName(),
                app.getPackageManager().resolveService(implicit, 0).serviceInfo.name);
        service = bind(SoundboardService.class);
        send(P + "soundboard.action.PLAY", 0);
        assertEquals("Playing", lastState());
        playFor(1000);
        assertTrue(service.getPosition() >= 1000);

        // PAUSE_IF_PLAYING pauses here because the track is still playing after one second.
        send(P + "soundboard.action.PAUSE_IF_PLAYING", 0);
        assertEquals("Paused", lastState());
    }
}
