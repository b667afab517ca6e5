/*
 * Tests AudioCacheService against a local HttpServer. Each test builds the cache service and sends
 * it commands, then runs the helper IntentService on the next intent the cache started. It idles
 * the main looper so posted results land, and checks the cache state, the file on disk and the
 * broadcasts. The slow endpoint and its two latches let a test cancel a download that is known to
 * be in progress.
 */
package com.mivorio.dev245803.app668938;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev245803.app668938.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev245803.app668938.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 20000 zero bytes served as the episode; file and progress sizes are compared with its
     * length.
     */
    private final byte[] audio = new byte[20000];
    /**
     * Counted down by the slow handler once its first 1000 bytes are flushed, so the test knows
     * the download has started.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds the slow handler after its first chunk until the test releases it or five seconds
     * pass.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Mounted storage, plus an executor that runs AsyncTask work inline, so background work
        // finishes before its result is posted to the main looper.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep.mp3", ex -> reply(ex, 200, "audio/mpeg", audio, false));
        server.createContext("/slow.mp3", ex -> reply(ex, 200, "audio/mpeg", audio, true));
        // A 500 reply and a 200 reply with an HTML type are the two cases the error test expects
        // to end in ERROR.
        server.createContext("/fail.mp3", ex -> reply(ex, 500, "text/plain", "fail".getBytes(), false));
        server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<p>".getBytes(), false));
        server.start();
    }

    @After
    public void tearDown() {
        // Releases a slow handler that may still be waiting, before the server stops.
        sendRest.countDown();
        server.stop(0);
    }

    private void reply(HttpExchange ex, int code, String type, byte[] body, boolean pause) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The full body length goes out as Content-Length; with pause, 1000 bytes go first and the
        // other 19000 only after sendRest.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            int first = pause ? 1000 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (pause) {
                firstChunkSent.countDown();
                sendRest.await(5, TimeUnit.SECONDS);
            }
            out.write(body, first, body.length - first);
        } catch (IOException | InterruptedException ignored) {
            // the client stopped reading
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started-service intent and checks which service it targets; when none is
     * left, getComponent throws.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Searches from the newest broadcast backwards, so the last one with that action wins.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private AudioCacheService startCache() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Runs the downloader's work on the test thread for the intent the cache just started, then
     * idles so its posted results reach the cache.
     */
    private void runDownloader() {
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(nextStarted(FileDownloader.class));
        idle();
    }

    @Test
    public void downloadAndPlayThenDelete() {
        AudioCacheService cache = startCache();
        String uri = url("/ep.mp3");
        // AUTOPLAY is carried through the download and comes back on the DOWNLOADED broadcast.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true), 0, 1);
        runDownloader();

        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(audio.length, file.length());
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isDownloaded(uri));
        Intent progress = lastBroadcast(P + "FileDownloader.broadcast.PROGRESS");
        assertEquals(uri, progress.getStringExtra(P + "extra.FROM_URI"));
        // The last progress broadcast equals the total: 20000 of 20000 bytes.
        assertEquals(audio.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent status = lastBroadcast(P + "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(uri, status.getStringExtra(P + "extra.FILE"));
        assertEquals("DOWNLOADED", status.getStringExtra(P + "extra.STATUS"));
        Intent downloaded = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));

        // Deleting returns the entry to READY rather than removing its state.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        idle();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheState.READY, cache.getStatus(uri));
        assertEquals(uri, lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url("/slow.mp3");
        cache.download(uri, false, false);
        // startCommand hands the intent to the IntentService's own worker thread, unlike
        // runDownloader, so the test thread is free to wait for the first chunk.
        ServiceController<FileDownloader> downloader = Robolectric
                .buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));

        // Cancelling makes the cache start the downloader again, and that second intent is
        // delivered as start id 2.
        cache.cancelDownload(uri);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // the system destroys a service that stopped itself
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // The worker looper is read before destroy, so its thread can be joined afterwards.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        downloader.destroy();
        // Only now is the rest of the body sent, so the download is mid-stream when cancelled and
        // the worker can run to its end.
        sendRest.countDown();
        worker.getThread().join(5000);
        idle();

        // After the worker ends and its results are idled, the entry is CANCELLED and no partial
        // file remains.
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void serverErrorAndRefusedContentTypeEndInError() {
        AudioCacheService cache = startCache();
        // Both paths must end in ERROR with no file; the error message is checked only for the
        // last one, the HTML page.
        for (String path : new String[] {"/fail.mp3", "/page.mp3"}) {
            String uri = url(path);
            cache.download(uri, false, false);
            runDownloader();
            assertEquals(CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isDownloaded(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertEquals(uri, lastBroadcast(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FROM_URI"));
        }
        assertEquals("Unacceptable content-type.",
                lastBroadcast(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        String uri = url("/ep.mp3");
        AudioCacheService first = startCache();
        // The state is set directly rather than by a download, so only the save and load path is
        // tested.
        first.setStatus(uri, CacheState.DOWNLOADED);
        first.setDownloaded(uri, true);
        first.setPosition(uri, 4200);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "Podcast25968_cache.dat"), 0, 1);
        // the intent crosses to the saver as a parcel
        Parcel parcel = Parcel.obtain();
        // Writing the started intent to a parcel and reading it back checks that its extras
        // survive parcelling.
        nextStarted(AudioCacheSaver.class).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(Intent.CREATOR.createFromParcel(parcel));
        idle();
        assertEquals("Podcast25968_cache.dat",
                lastBroadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // A fresh service sees the saved state only through LOAD_CACHE and the loader, for example
        // position 4200.
        AudioCacheService second = startCache();
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "Podcast25968_cache.dat"), 0, 1);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(nextStarted(AudioCacheLoader.class));
        idle();
        assertEquals(CacheState.DOWNLOADED, second.getStatus(uri));
        assertTrue(second.isDownloaded(uri));
        assertEquals(4200, second.getSavedPosition(uri));
        assertEquals("Podcast25968_cache.dat",
                lastBroadcast(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }
}
