/*
 * Drives the playlist manager service one action at a time and checks the broadcast it sends, the
 * static current playlist and the saved status. Each call builds a fresh service, clears recorded
 * broadcasts and runs onHandleIntent on the test thread, so results are ready when the call
 * returns. Expanding fetches an RSS feed from a loopback server, and the feed's items take the
 * place of the feed entry in a playlist built from the Podcast25968 arrays. Saving and loading go
 * through a file in app storage whose age decides whether a load is fresh or stale. Navigation
 * under repeat and shuffle modes is checked separately.
 */
package com.mivorio.dev245803.app668938;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; action and broadcast names carry a Podcast25968 segment that this
     * prefix lacks.
     */
    private static final String PM = "com.mivorio.dev245803.app668938.PlaylistManager.extra.";
    private static final String FILE = "Podcast25968_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared before each test to keep one test's
        // playlist out of the next.
        Podcast25968_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Only tests that served a feed have a server; stopping it frees the fixed port for the
        // next test.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the feed on the port the shipped Podcast25968 arrays name. */
    private void serveFeed(int code, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8968), 0);
        server.createContext("/Podcast25968/feed.xml", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body and the status code is sent as given, so a 404
            // reaches the manager as a failed fetch.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /**
     * Builds one RSS item whose enclosure is the episode's address and whose itunes:duration is
     * raw text the manager has to parse.
     */
    private static String item(String title, String url, String duration) {
        return "<item><title>" + title + "</title><description>d</description><pubDate>Mon, 01 Jan 2024 10:00:00 +0000"
                + "</pubDate><enclosure url=\"" + url + "\" type=\"audio/mpeg\"/><itunes:duration>" + duration
                + "</itunes:duration></item>";
    }

    /** The root playlist as the list screen describes it before an EXPAND. */
    private Playlist root() {
        // The first segment of this path is what the tests later read back as the playlist's
        // folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Podcast25968/podcast_playlist_668938_245803_25968";
        expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25968_Episode";
        return expander.build();
    }

    private Intent handle(String action, Intent intent) {
        // A new service per call means each action sees only the static playlist and stored files,
        // never state left in an earlier service object.
        Podcast25968_PlaylistManager manager = Robolectric.buildService(Podcast25968_PlaylistManager.class).create().get();
        // Clearing first makes the first recorded broadcast the one this action sent; null means
        // it sent none.
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(intent.setAction("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.action." + action));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(0);
    }

    private Intent expandIntent() {
        // Carries the ids of the four arrays describing the entries, the file name, and the flag
        // that makes the manager save once expansion succeeds.
        return new Intent().putExtra(PM + "FILES_RES_ID", R.array.Podcast25968_track_files)
                .putExtra(PM + "TITLES_RES_ID", R.array.Podcast25968_track_titles)
                .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Podcast25968_track_descriptions)
                .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Podcast25968_track_types)
                .putExtra(PM + "FILENAME", FILE).putExtra(PM + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandReplacesTheFeedEntryWithItsEpisodesAndSaves() throws Exception {
        // The channel lists Second before First, and gives one duration as h:mm:ss and the other
        // as plain seconds so both forms are parsed.
        serveFeed(200, "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Feed</title><description>About</description><link>http://127.0.0.1:8968/</link>"
                + "<itunes:author>Host</itunes:author><image><url>http://127.0.0.1:8968/i.png</url></image>"
                + item("Second", "http://127.0.0.1:8968/2.mp3", "1:02:03") + item("First", "http://127.0.0.1:8968/1.mp3", "95")
                + "</channel></rss>");
        Podcast25968_PlaylistManager.setCurrentPlaylist(root());

        Intent expanded = handle("EXPAND", expandIntent());

        assertEquals("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                expanded.getAction());
        Playlist playlist = Podcast25968_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.id, expanded.getStringExtra(PM + "PLAYLIST_ID"));
        // The three array entries become four: the feed entry is replaced by its two items, with
        // the asset before them and the live stream after.
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Second", playlist.getItem(1).title);
        assertEquals("http://127.0.0.1:8968/2.mp3", playlist.getItem(1).uri);
        // 1:02:03 is 1 × 3600 + 2 × 60 + 3 = 3723 seconds; the plain 95 below is kept as 95
        // seconds.
        assertEquals(3723, playlist.getItem(1).duration);
        assertEquals("2024", playlist.getItem(1).year);
        // The year comes from the item's pubDate, and the artist from the channel-level
        // itunes:author copied onto each episode.
        assertEquals("Host", playlist.getItem(1).artist);
        assertTrue(playlist.getItem(2).isRemote() && !playlist.getItem(2).type.isLiveStream());
        assertEquals(95, playlist.getItem(2).duration);
        assertTrue(playlist.getItem(3).isLiveStream());
        assertEquals("About", playlist.description);
        assertEquals("http://127.0.0.1:8968/i.png", playlist.imageUrl);
        assertEquals("Podcast25968", playlist.folder);
        // The file and the SAVED status exist only because expandIntent sets SAVE_AFTER_EXPANDING.
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Podcast25968_PlaylistManager.readStatus(app));
    }

    @Test
    public void aFeedThatFailsGivesErrorExpanding() throws Exception {
        serveFeed(404, "gone");
        Podcast25968_PlaylistManager.setCurrentPlaylist(root());

        Intent error = handle("EXPAND", expandIntent());

        assertEquals("com.mivorio.dev245803.app668938.Podcast25968.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(PM + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast25968_PlaylistManager.readStatus(app));
        // After the failed fetch the current playlist holds no entries.
        assertEquals(0, Podcast25968_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void loadGivesFreshThenStaleThenNotFound() {
        // Builds the playlist straight from the arrays, saves it, then clears the static copy so
        // LOAD has to read the file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Podcast25968/podcast_playlist_668938_245803_25968";
        Playlist saved = expander.fromResources(app, R.array.Podcast25968_track_files, R.array.Podcast25968_track_titles,
                R.array.Podcast25968_track_descriptions, R.array.Podcast25968_track_types).build();
        Podcast25968_PlaylistManager.setCurrentPlaylist(saved);
        assertTrue(handle("SAVE", new Intent().putExtra(PM + "FILENAME", FILE)).getAction().endsWith("PLAYLIST_SAVED"));
        Podcast25968_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle("LOAD", new Intent().putExtra(PM + "FILENAME", FILE));
        assertTrue(loaded.getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, Podcast25968_PlaylistManager.readStatus(app));
        Playlist playlist = Podcast25968_PlaylistManager.getCurrentPlaylist();
        // isSameAs plus the per-entry uri and type checks show every entry comes back from the
        // file unchanged.
        assertTrue(playlist.isSameAs(saved));
        assertEquals(saved.size(), playlist.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getUri(i), playlist.getUri(i));
            assertEquals(saved.getItem(i).type, playlist.getItem(i).type);
        }

        Podcast25968_PlaylistManager.setCurrentPlaylist(null);
        File file = app.getFileStreamPath(FILE);
        // Ageing the file by two days, 2 × 86400000 = 172800000 ms, makes the load report STALE
        // and leave no playlist set.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent stale = handle("LOAD", new Intent().putExtra(PM + "FILENAME", FILE));
        assertTrue(stale.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", stale.getStringExtra(PM + "STATUS"));
        assertNull(Podcast25968_PlaylistManager.getCurrentPlaylist());

        // With the file gone the same load reports NOT_FOUND.
        assertTrue(file.delete());
        Intent missing = handle("LOAD", new Intent().putExtra(PM + "FILENAME", FILE));
        assertTrue(missing.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", missing.getStringExtra(PM + "STATUS"));
    }

    @Test
    public void listSideBuildsFromTheArraysAndTellsExpandableApart() {
        // The types array holds the feed word, so this podcast counts as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast25968_track_types, R.array.Podcast25968_track_files));
        // an array without a feed word
        assertFalse(Playlist.isExpandable(app, R.array.Podcast25968_track_titles, R.array.Podcast25968_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Podcast25968/podcast_playlist_668938_245803_25968";
        expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25968_Episode";
        Playlist playlist = expander.fromResources(app, R.array.Podcast25968_track_files, R.array.Podcast25968_track_titles,
                R.array.Podcast25968_track_descriptions, R.array.Podcast25968_track_types).build();

        // Before expansion the arrays give three entries: an asset, a feed entry reported as
        // unsupported, and a remote live stream.
        assertEquals(3, playlist.size());
        assertEquals("Podcast25968", playlist.folder);
        // The owner name is a part of the detail activity's class name, while ownerClassName keeps
        // the whole name.
        assertTrue(expander.detailActivityName.contains(playlist.ownerName));
        assertEquals(expander.detailActivityName, playlist.ownerClassName);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isUnsupported());
        assertTrue(playlist.getItem(2).isRemote() && playlist.getItem(2).type.isLiveStream());
    }

    @Test
    public void navigationFollowsRepeatAndShuffle() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        Playlist playlist = expander.fromResources(app, R.array.Podcast25968_track_files, R.array.Podcast25968_track_titles,
                R.array.Podcast25968_track_descriptions, R.array.Podcast25968_track_types).build();
        // On a freshly built playlist a manual advance lands on the first entry, index 0.
        playlist.advance(Playlist.NavigationMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // previous from 0 wraps to the last index, 2, and a manual advance from 2 wraps back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.NavigationMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat off, an automatic advance past the last entry leaves the index at -1 instead
        // of wrapping.
        playlist.advance(Playlist.NavigationMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS makes the same automatic advance wrap from 2 to 0.
        playlist.advance(Playlist.NavigationMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds the index on an automatic advance, but a manual one still moves on, here
        // from 0 to 1.
        playlist.advance(Playlist.NavigationMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.NavigationMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Twenty shuffled manual advances must each land on a valid index other than the one
        // before.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.NavigationMode.MANUAL);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.getCurrentIndex() != before);
        }
    }
}
