/*
 * Robolectric tests that drive four parts of the app the way the app drives them: the podcast
 * preferences screen, the ringtone-setting service, ad-gated launching and the interstitial's show
 * logic. The ringtone tests share two helpers. firstPodcast builds a playlist from resource
 * arrays. setSound hands an intent to the service and returns the action of the broadcast it
 * answers with. The interstitial test uses a local subclass whose ad state and show result the
 * test sets before each call to show.
 */
package com.mivorio.dev245803.app668938;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.preference.ListPreference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    /**
     * Extras keys and broadcast actions are all this prefix plus a suffix, for example RINGTONE +
     * "AUDIO_ITEM" or RINGTONE + "ERROR".
     */
    private static final String RINGTONE = "com.mivorio.dev245803.app668938.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingDownloadFirstMakesItTheDefaultPlayMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing chosen yet, the summary shows the stream mode.
        assertEquals("Stream", mode.getSummary().toString());

        // as the list dialog does when an entry is picked
        if (mode.callChangeListener("DOWNLOAD")) {
            mode.setValue("DOWNLOAD");
        }
        // The picked value is stored, and the static getter reads it back from the activity's
        // preferences.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download first", mode.getSummary().toString());
    }

    /** The first podcast's tracks as its list screen builds them: a bundled asset, a feed, a live stream. */
    private Playlist firstPodcast() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The path is set before fromResources, so the expander has it when it builds the tracks.
        expander.path = "Podcast25968/podcast_playlist_668938_245803_25968";
        // The four arrays run in parallel, one entry per track, so index 0 of each describes the
        // same track.
        return expander.fromResources(app, R.array.Podcast25968_track_files, R.array.Podcast25968_track_titles,
                R.array.Podcast25968_track_descriptions, R.array.Podcast25968_track_types).build();
    }

    /**
     * Returns the action of the service's reply, so a caller can tell RINGTONE_SET from ERROR.
     */
    private String setSound(Playlist playlist, int index, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work and its broadcast finish before the next
        // line reads them.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last recorded broadcast is the reply to this intent.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void bundledAssetBecomesTheNotificationSound() throws Exception {
        // The test expects the service's insert into the external audio table to yield row 1.
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes the service writes to that row's URI land in copy, so the test can check the file
        // was written.
        shadowOf(app.getContentResolver()).registerOutputStream(entry, copy);

        assertEquals(RINGTONE + "RINGTONE_SET", setSound(firstPodcast(), 0, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        InputStream asset = app.getAssets().open("Podcast25968/episode_1.wav");
        // Equal sizes show the whole asset was copied into the media entry.
        assertEquals(asset.available(), copy.size());
    }

    @Test
    public void liveStreamHasNoFileToSet() {
        // Index 2 is the live stream: the service answers ERROR and leaves the alarm sound unset.
        assertEquals(RINGTONE + "ERROR", setSound(firstPodcast(), 2, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void launchWithoutAnAdStartsTheEpisodeAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.launch(activity, new AdLauncher(activity, new Intent(activity, PodcastPreferences.class)));
        // With no ad to wait for, the target activity starts during launch itself.
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second null shows it was started only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** An interstitial whose state and show result the test sets. */
    static class Interstitial extends InterstitialHelperBase {
        int state;
        boolean shows;

        @Override protected boolean isReadyToShow(Activity activity) { return shows; }
        @Override protected boolean shouldShowAd() { return shows; }
        @Override protected int getAdState() { return state; }
        @Override protected boolean showAd(Activity activity) { return shows; }
    }

    @Test
    public void showRunsItsActionOnceWhateverTheAdState() {
        // An array, so the lambda can count runs.
        final int[] runs = {0};
        Runnable action = () -> runs[0]++;
        Interstitial ad = new Interstitial();
        int[] states = {InterstitialState.NOT_READY, InterstitialState.LOADING, InterstitialState.SHOWING,
                InterstitialState.CLOSED};
        for (int state : states) {
            runs[0] = 0;
            ad.state = state;
            // A null activity is fine here, because these overrides ignore it.
            ad.show(null, action);
            assertEquals("state " + state, 1, runs[0]);
        }

        // a shown ad runs the action when it is dismissed, and a later close does not run it again
        runs[0] = 0;
        ad.shows = true;
        ad.state = InterstitialState.SHOWING;
        ad.show(null, action);
        // While the ad is on screen, the action waits.
        assertEquals(0, runs[0]);
        ad.onAdDismissed();
        ad.state = InterstitialState.CLOSED;
        ad.onAdClosed();
        assertEquals(1, runs[0]);
    }
}
