/*
 * Runs the same screen tests once per podcast listed in podcasts(), resolving that podcast's track
 * arrays, title string and activity classes by name at run time. Before each test a loopback
 * server binds the port of the feed entry in the podcast's files array; it serves an RSS feed
 * built from the mutable episodes list at the feed's path and a fixed-size body of zero bytes as
 * audio everywhere else. Screens are driven through clicks, long-press dialogs and direct
 * context-menu selections, and each action is followed by pumping the host so the bound player and
 * cache services finish before assertions read their state.
 */
package com.mivorio.dev245803.app668938;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev245803.app668938.AudioService.PlaybackState;
import com.mivorio.dev245803.app668938.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcasts' list and episode screens, started as the launcher and the list start them, with the
 * player and cache services bound and a loopback host serving the feed on the port the arrays name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * Prefix that, joined to a podcast name, gives its list activity's class name, and with
     * _Episode added, its episode screen's.
     */
    private static final String P = AppHost.P;
    /**
     * Size of every audio response, so a finished download's file length must equal it.
     */
    private static final int AUDIO_BYTES = 20000;

    /**
     * A podcast's list screen, with the menu groups of two actions its long-press menu handles but
     * doesn't offer: Track info and Download.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() {
        return Arrays.asList(new Object[][] {
                {"Podcast25962", 6, 12},
                {"Podcast25967", 6, 12},
                {"Podcast25968", 6, 12},
                {"Podcast25965", 6, 12},
                {"Podcast25966", 6, 12},
                {"Podcast25969", 6, 12},
                {"Podcast25963", 6, 12},
                {"Podcast25964", 6, 12},
                {"Podcast25970", 6, 12},
                {"Podcast25971", 6, 12},
                {"Podcast25972", 6, 12},
        });
    }

    /** Podcasts whose long-press menu offers a live stream plain playback (Play), not Stream. */
    private static final List<String> LIVE_STREAM_PLAYS = Arrays.asList("Podcast25962");

    private final String name;
    private final int trackInfoGroup;
    private final int downloadGroup;
    private AppHost host;
    private Application app;
    private HttpServer server;
    private String hostUrl;
    /**
     * Mutable and in feed order: rss() reads it on every request, so adding an entry changes what
     * the next refresh fetches.
     */
    private final List<String> episodes = new ArrayList<>(Arrays.asList("Second episode", "First episode"));

    public PodcastScreensTest(String name, int trackInfoGroup, int downloadGroup) {
        this.name = name;
        this.trackInfoGroup = trackInfoGroup;
        this.downloadGroup = downloadGroup;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        // each track plays for 3 s, as a device would play it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The feed URL is the files entry whose type is feed, so the server follows whatever port
        // and path each podcast's arrays name.
        URL feed = new URL(array("files")[indexOfKind("feed")]);
        hostUrl = "http://127.0.0.1:" + feed.getPort() + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", feed.getPort()), 0);
        server.createContext(feed.getPath(), ex -> reply(ex, "application/rss+xml", rss().getBytes("UTF-8")));
        // HttpServer picks the longest matching context, so the feed path gets RSS and every other
        // path gets AUDIO_BYTES zero bytes labelled audio/mpeg.
        server.createContext("/", ex -> reply(ex, "audio/mpeg", new byte[AUDIO_BYTES]));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String[] array(String kind) {
        Resources res = app.getResources();
        // Looks the array up as <name>_track_<kind> by identifier, which lets one test body cover
        // every podcast; the kinds used are files, titles and types.
        return res.getStringArray(res.getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
    }

    private int indexOfKind(String type) {
        // First position whose type word matches, or -1 when the podcast has no entry of that
        // kind.
        return Arrays.asList(array("types")).indexOf(type);
    }

    private String url(String episode) {
        // Maps a title to its audio address, so Second episode becomes hostUrl +
        // Second_episode.mp3; the feed and the assertions both use it and so agree.
        return hostUrl + episode.replace(' ', '_') + ".mp3";
    }

    private String rss() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        for (String episode : episodes) {
            rss.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
                    .append("</description><pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate><enclosure url=\"")
                    .append(url(episode)).append("\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        // Headers must be set before sendResponseHeaders, which also fixes the body length.
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void pump() throws Exception {
        host.pump();
    }

    private Activity launchList() throws Exception {
        return host.launch(name).get();
    }

    /** The titles of the list's rows, as laid out on a screen. */
    private static List<String> rows(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // A RecyclerView creates child rows only once measured and laid out; row() relies on the
        // child index read here matching the row's adapter position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity list, String title) {
        // Uses the row's index from a fresh layout as its adapter position.
        int position = rows(list).indexOf(title);
        return ((RecyclerView) list.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Long-presses the view and returns the context menu it shows. */
    private static AlertDialog longPress(View view) {
        view.performLongClick();
        // Idling lets the long-click's dialog be shown before it is fetched as the latest one.
        AppHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are compared by the text of each adapter item.
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }

    private void choose(AlertDialog menu, int titleRes) throws Exception {
        // Finds the entry by its localized title and clicks that position; a title not on the menu
        // gives position -1.
        menu.getListView().performItemClick(null, entries(menu).indexOf(app.getString(titleRes)), 0);
        pump();
    }

    private List<String> titles(int... titleRes) {
        List<String> titles = new ArrayList<>();
        for (int res : titleRes) {
            titles.add(app.getString(res));
        }
        return titles;
    }

    /** Selects a long-press action as the menu delivers it: the action as group, the row as item id. */
    private void select(Activity list, int group, String title) throws Exception {
        // The row index doubles as the item id, so select only works for titles that rows() can
        // see.
        RoboMenuItem item = new RoboMenuItem(rows(list).indexOf(title));
        item.setGroupId(group);
        list.onContextItemSelected(item);
        pump();
    }

    private Activity open(Activity list, String title) throws Exception {
        row(list, title).performClick();
        // The tap starts the episode screen through an intent; the test builds that activity
        // itself from the intent's class name and extras, then pumps.
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        pump();
        return episode;
    }

    @Test
    public void listOpensWithTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
        Activity list = launchList();

        // Each podcast names its screen title as <name>_activity_title.
        int titleRes = app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName());
        assertEquals(app.getString(titleRes), list.getTitle().toString());
        List<String> shown = rows(list);
        // The asset row keeps its array index, and the feed's two episodes start at the feed
        // entry's index, in feed order.
        assertEquals(array("titles")[indexOfKind("asset")], shown.get(indexOfKind("asset")));
        int first = indexOfKind("feed");
        assertEquals(episodes, shown.subList(first, first + 2));
        // One feed entry replaced by two episodes gives files length − 1 + 2 = files length + 1
        // rows.
        assertEquals(array("files").length + 1, shown.size());

        // Prepending to episodes changes the served feed, so after refresh the rows from the feed
        // index show three episodes with the new one first.
        episodes.add(0, "New episode");
        shadowOf(list).clickMenuItem(R.id.refresh);
        pump();
        assertEquals(episodes, rows(list).subList(first, first + 3));
    }

    @Test
    public void transportButtonsAndTheRowMenuDriveThePlayer() throws Exception {
        Activity list = launchList();
        // Play with nothing chosen starts the first entry of the files array.
        list.findViewById(R.id.play).performClick();
        pump();
        assertEquals(PlaybackState.Playing, host.audio.getState());
        assertEquals(array("files")[0], host.audio.getCurrentItem().uri);
        host.audio.seekTo(1500);
        // Half a second of looper time lets the screen's position updates run; progress is at
        // least 1500 because playback keeps going.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SeekBar bar = list.findViewById(R.id.seekbar);
        // The bar's maximum is the track duration the media info provider set up in setUp.
        assertEquals(3000, bar.getMax());
        assertTrue(bar.getProgress() >= 1500);
        assertEquals(TimeFormatter.formatMillis(bar.getProgress()), text(list, R.id.time_current));
        choose(longPress(row(list, "Second episode")), R.string.audio_context_menu_stream);
        assertEquals(PlaybackState.Playing, host.audio.getState());
        assertEquals(url("Second episode"), host.audio.getCurrentItem().uri);
        // While the episode plays, its menu offers Pause and Stop.
        assertTrue(entries(longPress(row(list, "Second episode"))).containsAll(
                titles(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop)));

        list.findViewById(R.id.pause).performClick();
        pump();
        assertEquals(PlaybackState.Paused, host.audio.getState());
        list.findViewById(R.id.play).performClick();
        pump();
        assertEquals(PlaybackState.Playing, host.audio.getState());
        // Next from Second episode moves to First episode, the next row in feed order, and keeps
        // playing.
        list.findViewById(R.id.next).performClick();
        pump();
        assertEquals(url("First episode"), host.audio.getCurrentItem().uri);
        assertEquals(PlaybackState.Playing, host.audio.getState());

        // Each tap moves repeat one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the
        // toast is checked for ONE_TRACK and OFF.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Shuffle toggles between SHUFFLE and SEQUENTIAL.
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio.getPlaylist().playbackOrder);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, host.audio.getPlaylist().playbackOrder);
        list.findViewById(R.id.stop).performClick();
        pump();
        assertEquals(PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void rowMenuFollowsKindAndCacheStateAndDownloadAndDeleteWork() throws Exception {
        Activity list = launchList();
        String asset = array("titles")[indexOfKind("asset")];
        String live = array("titles")[indexOfKind("stream")];
        // The menu depends on kind: an asset offers Play, a live stream Play or Stream as
        // LIVE_STREAM_PLAYS decides, and an uncached episode Stream.
        assertEquals(titles(R.string.audio_context_menu_play), entries(longPress(row(list, asset))));
        assertEquals(titles(LIVE_STREAM_PLAYS.contains(name) ? R.string.audio_context_menu_play
                : R.string.audio_context_menu_stream), entries(longPress(row(list, live))));
        assertEquals(titles(R.string.audio_context_menu_stream), entries(longPress(row(list, "First episode"))));

        // Download is not on the menu, so it is selected through its group; after pumping, the
        // file is complete and the row shows the DOWNLOADED label.
        select(list, downloadGroup, "First episode");
        File file = new File(host.cache.getFilePath(url("First episode")));
        assertEquals(AUDIO_BYTES, file.length());
        assertEquals(CacheState.DOWNLOADED.getLabel(app), text(row(list, "First episode"), R.id.status_text));
        AlertDialog menu = longPress(row(list, "First episode"));
        // Once cached, the episode offers Play and Delete instead of Stream.
        assertEquals(titles(R.string.audio_context_menu_play, R.string.audio_context_menu_delete), entries(menu));

        // Deleting removes the file, shows a toast, and returns the menu to Stream.
        choose(menu, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(titles(R.string.audio_context_menu_stream), entries(longPress(row(list, "First episode"))));
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        // Metadata is keyed by the episode's URL and is added before launch so it is in place when
        // the track info dialog reads it.
        DataSource source = DataSource.toDataSource(url("Second episode"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Activity list = launchList();

        select(list, trackInfoGroup, "Second episode");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Second episode", text(dialog, R.id.title_text));
        assertEquals("Tag Artist", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // No album tag was given, so the album line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        // The description comes from the feed item, not from the tags.
        assertEquals("About Second episode", text(dialog, R.id.description_text));
    }

    @Test
    public void tappingAnEpisodeOpensItAndItPlaysSeeksAndPauses() throws Exception {
        Activity episode = open(launchList(), "Second episode");
        assertEquals(P + name + "_Episode", episode.getClass().getName());
        assertEquals("Second episode", text(episode, R.id.title_text));
        assertEquals("About Second episode", text(episode, R.id.description_text));
        // Second episode takes the feed entry's row, so x is that index + 1 and y is files length
        // + 1 rows.
        assertEquals(app.getString(R.string.x_of_y, indexOfKind("feed") + 1, array("files").length + 1),
                text(episode, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        pump();
        assertEquals(PlaybackState.Playing, host.audio.getState());
        assertEquals(url("Second episode"), host.audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // the user drags the seek bar
        SeekBar bar = episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        AppHost.idle();
        assertEquals(1500, host.audio.getPosition());
        // The seek also stores 1500 ms as the cache's saved position for this episode.
        assertEquals(1500, host.cache.getSavedPosition(url("Second episode")));
        // 1500 ms shows as 0:01, whole seconds only.
        assertEquals("0:01", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        pump();
        assertEquals(PlaybackState.Paused, host.audio.getState());
        // Pausing shows the PAUSED cache label on the episode screen.
        assertEquals(CacheState.PAUSED.getLabel(app), text(episode, R.id.status_text));
    }

    @Test
    public void episodeDownloadKeepsItsSavedPositionWhileAnotherTrackPlays() throws Exception {
        Activity list = launchList();
        choose(longPress(row(list, "Second episode")), R.string.audio_context_menu_stream);
        // Second episode is playing at 1500 ms while First episode is opened and given a saved
        // position of 700 ms.
        host.audio.seekTo(1500);
        open(list, "First episode");
        host.cache.setPosition(url("First episode"), 700);
        // Downloading First episode must neither overwrite its saved 700 ms nor switch the player
        // away from Second episode.
        select(list, downloadGroup, "First episode");
        assertEquals(700, host.cache.getSavedPosition(url("First episode")));
        assertEquals(url("Second episode"), host.audio.getCurrentItem().uri);
    }

    @Test
    public void bundledEpisodePlaysFromItsScreen() throws Exception {
        // Opens the asset entry's screen, which plays from that entry's address in the files
        // array.
        Activity episode = open(launchList(), array("titles")[indexOfKind("asset")]);
        episode.findViewById(R.id.play).performClick();
        pump();
        assertEquals(PlaybackState.Playing, host.audio.getState());
        assertEquals(array("files")[indexOfKind("asset")], host.audio.getCurrentItem().uri);
    }

    @Test
    public void episodeDownloadsWithProgressThenPlaysAndDeletes() throws Exception {
        // With DOWNLOAD as the default play mode, Play fetches the episode into the cache before
        // playing it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = open(launchList(), "First episode");

        episode.findViewById(R.id.play).performClick();
        pump();
        File file = new File(host.cache.getFilePath(url("First episode")));
        assertEquals(AUDIO_BYTES, file.length());
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        // The bar's scale is toProgressValue of the byte count, and a finished download fills it.
        assertEquals(TimeFormatter.toProgressValue(AUDIO_BYTES), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(PlaybackState.Playing, host.audio.getState());
        assertEquals(url("First episode"), host.audio.getCurrentItem().uri);

        // On the episode screen, delete is reached by long-pressing its buttons area.
        choose(longPress(episode.findViewById(R.id.buttons)), R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
    }

    @Test
    public void nextBeforeThePlaylistHasLoadedSaysThereIsNone() throws Exception {
        // Built directly rather than through host.launch and with no pump, so no playlist has
        // loaded when Next is pressed.
        Activity list = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class)).setup().get();
        list.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
