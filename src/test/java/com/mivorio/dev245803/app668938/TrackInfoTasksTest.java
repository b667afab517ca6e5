/*
 * Tests for two kinds of background loading. Loader fetches a streams server's status page and
 * turns it into a StreamInfo. AssetInfoTask and HttpInfoTask read artist, album and year tags into
 * TrackInfo. A local JDK HttpServer on a free port serves the pages, and LoadListenerLog records
 * each status code with its URL and the last result. finish blocks until a task's background work
 * ends, then drains the main looper so the result callback runs before the assertions.
 */
package com.mivorio.dev245803.app668938;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String host;
    /**
     * Each entry is "code url", in the order the loader reported them.
     */
    private final List<String> heard = new ArrayList<>();
    private StreamInfo result;
    private final LoadListenerLog loadListener = new LoadListenerLog();

    private class LoadListenerLog implements Loader.LoadListener {
        @Override
        public void onStatus(String url, int code) {
            heard.add(code + " " + url);
        }

        @Override
        public void onResult(StreamInfo info) {
            result = info;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; host is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, so each test gets its own.
        server.stop(0);
    }

    /**
     * Only /7.html is served. The tests execute the loader with other paths on the same host, so
     * they rely on it fetching that page.
     */
    private void serve7Html(String body) {
        server.createContext("/7.html", exchange -> {
            byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
                    + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
    }

    private <T> void finish(AsyncTask<?, ?, T> task) throws Exception {
        // get() waits for doInBackground, but onPostExecute is only posted to the main looper; the
        // idle call after it delivers the result.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loaderParsesTheStatusPageOfTheStreamsServer() throws Exception {
        // Seven comma-separated fields: 12 current, 1 status, 40 peak, 100 max, 9 unique, 128
        // bitrate, and the rest as the song, whose own comma stays in it.
        serve7Html("12,1,40,100,9,128,Band - Song, Part 2");
        Loader loader = new Loader(loadListener);
        loader.execute(host + "/;");
        finish(loader);

        // A page that parses reports no status code.
        assertEquals(List.of(), heard);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, Part 2", result.getCurrentSong());
    }

    @Test
    public void unusablePagesReportTheirUrlThenEmptyInfo() throws Exception {
        Loader missing = new Loader(loadListener);
        // Nothing is served at the path the loader asks for, so it reports -1 and delivers the
        // shared empty info.
        missing.execute(host + "/stream");
        finish(missing);
        assertSame(StreamInfo.empty(), result);

        serve7Html("Server is down");
        // Cleared so that the next assertSame proves the second load delivered its own result.
        result = null;
        Loader notSevenFields = new Loader(loadListener);
        notSevenFields.execute(host + "/stream");
        finish(notSevenFields);
        assertSame(StreamInfo.empty(), result);

        // The codes come in load order: -1 for the missing page, -3 for the page without seven
        // fields.
        assertEquals(List.of("-1 " + host + "/stream", "-3 " + host + "/stream"), heard);
    }

    @Test
    public void assetAndHttpTasksDeliverTheTags() throws Exception {
        File file = folder.newFile("episode.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 zero bytes, of which the descriptor exposes the 48 from offset 16.
            out.write(new byte[64]);
        }
        // An array, so the anonymous subclass can record that close ran.
        final boolean[] closed = {false};
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
                super.close();
            }
        };
        // Built from the same descriptor, offset and length the task will use, so the shadow
        // retriever finds the tags registered for it.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 16, 48);
        tag(asset, "Asset Artist", "Asset Album", "2019");
        String url = host + "/episode.mp3";
        tag(DataSource.toDataSource(url), "Remote Artist", "Remote Album", "2021");

        List<TrackInfo> infos = new ArrayList<>();
        // Each task hands its TrackInfo to infos.add, so results arrive in the order the tasks
        // finish.
        AssetInfoTask assetTask = new AssetInfoTask(infos::add);
        assetTask.execute(afd);
        finish(assetTask);
        HttpInfoTask httpTask = new HttpInfoTask(infos::add);
        httpTask.execute(url);
        finish(httpTask);

        assertEquals(2, infos.size());
        assertEquals("Asset Artist|Asset Album|2019", join(infos.get(0)));
        assertEquals("Remote Artist|Remote Album|2021", join(infos.get(1)));
        // The asset task closes the descriptor it was given.
        assertTrue(closed[0]);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        List<TrackInfo> infos = new ArrayList<>();
        HttpInfoTask task = new HttpInfoTask(infos::add);
        // The work runs at once, here; the result then waits on the main looper.
        task.executeOnExecutor(Runnable::run, host + "/episode.mp3");
        // The work is already done, but the result is still queued; cancelling now makes AsyncTask
        // call onCancelled instead of onPostExecute when the looper runs.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), infos);
    }

    /**
     * Registers the three tags for one data source in the shadow retriever.
     */
    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static String join(TrackInfo info) {
        return info.artist + "|" + info.album + "|" + info.year;
    }
}
