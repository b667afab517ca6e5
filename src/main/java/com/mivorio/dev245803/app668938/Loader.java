package com.mivorio.dev245803.app668938;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (7.html) of a live stream's server and parses it into a
 * StreamInfo. The page body holds seven comma-separated fields: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title.
 */
public class Loader extends AsyncTask<String, Void, StreamInfo> implements Cancelable {

    public interface LoadListener {
        /**
         * Called in the background with the stream's url when its page is not usable: -1 when it
         * could not be read, -3 when it is not in the 7.html form. onResult follows with
         * StreamInfo.empty().
         */
        void onStatus(String url, int code);

        /** Called on the main thread, unless the task was cancelled. */
        void onResult(StreamInfo info);
    }

    private final LoadListener listener;

    public Loader(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        String url = urls[0];
        String page;
        try {
            // The page lies at the root of the stream's server: "http://host:8000/;" gives
            // "http://host:8000/7.html".
            page = read(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            listener.onStatus(url, -1);
            return StreamInfo.empty();
        }
        // The song title comes last and may itself hold commas.
        String[] fields = page.replaceAll("(?is).*<body>|</body>.*", "").split(",", 7);
        if (fields.length == 7) {
            try {
                StreamInfo info = new StreamInfo();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.streamStatus = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                info.currentSong = fields[6].trim();
                return info;
            } catch (NumberFormatException e) {
                // falls through to the bad page
            }
        }
        listener.onStatus(url, -3);
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onResult(info);
    }

    private static String read(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
