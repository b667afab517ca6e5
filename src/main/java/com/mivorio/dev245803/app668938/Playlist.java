package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The tracks of one podcast with the current track, repeat mode and playback order. One instance is
 * shared by the screens, the playlist manager and the audio service.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for another track; AUTOMATIC: the current track has ended. */
    public enum NavigationMode { MANUAL, AUTOMATIC }

    public enum FillMode { MANUAL }

    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /** The audio service's state, copied when the playlist is handed over. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Asset folder: bundled tracks are at {@code folder + "/" + uri}. */
    public String folder;
    public String ownerClassName;
    public String ownerName;
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String language;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    private final Random random = new Random();

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    /** @return the item at the index, or {@code null} when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end of an ended track (AUTOMATIC) ONE_TRACK stays on it and OFF stops
     * (index -1) after the last; the user (MANUAL) and ALL_TRACKS wrap to the first. SHUFFLE picks another track.
     */
    public void advance(NavigationMode mode) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
        } else if (mode == NavigationMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        } else if (playbackOrder == PlaybackOrder.SHUFFLE && count > 1) {
            int next = random.nextInt(count - 1);
            currentIndex = (isValidIndex(currentIndex) && next >= currentIndex) ? next + 1 : next;
        } else if (currentIndex + 1 < count) {
            currentIndex++;
        } else {
            currentIndex = (mode == NavigationMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        int count = items.size();
        currentIndex = (count == 0) ? -1 : (currentIndex <= 0 ? count - 1 : currentIndex - 1);
    }

    /** @return {@code true} when the other playlist comes from the same source (same id). */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** @return {@code true} when the object is this very playlist. */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * @return {@code true} when the track types array holds an entry that expands into episodes (a feed).
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is synchronized with the audio service; nothing needs loading. */
    public static void ensureLoaded() {
    }

    /**
     * Builds a playlist: from the four resource arrays (list side) or by expanding their feed entries
     * (manager side).
     */
    public static class PlaylistExpander {

        /** The playlist id; its first segment is the asset folder. */
        public String path;
        /** The class name of the episode screen. */
        public String detailActivityName;
        public FillMode fillMode = FillMode.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String language;

        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Adds the tracks of the four resource arrays as they are. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], null, null, null, null, 0,
                        AudioItem.TrackType.fromWord(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays; a feed entry is fetched and its episodes take its place. A feed
         * that can't be read makes the expansion fail ({@link #build()} gives {@code null}).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (state == PlaylistLoader.LoadState.CANCELLED) {
                    return this;
                }
                state = PlaylistLoader.LoadState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = PlaylistLoader.LoadState.FAILED;
                        return this;
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], null, null, null, null, 0, type));
                }
            }
            synchronized (this) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            }
            return this;
        }

        /** @return the playlist, or {@code null} when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = (path != null && path.indexOf('/') > 0) ? path.substring(0, path.indexOf('/')) : null;
            playlist.ownerClassName = detailActivityName;
            playlist.ownerName = playlist.folder;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.language = language;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        /** Reads an RSS 2.0 feed: its items become remote episodes, its channel fills the empty header fields. */
        private void readFeed(String url) throws IOException {
            HttpURLConnection connection = HttpDownloader.openConnection(url, null, null, 30000, 60000);
            Element channel;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                channel = child(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement(), "channel");
            } catch (ParserConfigurationException | SAXException e) {
                throw new IOException(e);
            } finally {
                connection.disconnect();
            }
            if (channel == null) {
                throw new IOException("No RSS channel in " + url);
            }
            String channelTitle = text(channel, "title");
            String channelAuthor = text(channel, "itunes:author");
            description = description != null ? description : text(channel, "description");
            imageUrl = imageUrl != null ? imageUrl : text(child(channel, "image"), "url");
            author = author != null ? author : channelAuthor;
            link = link != null ? link : text(channel, "link");
            for (Node node = channel.getFirstChild(); node != null && !isCancelled(); node = node.getNextSibling()) {
                Element enclosure = "item".equals(node.getNodeName()) ? child((Element) node, "enclosure") : null;
                if (enclosure != null) {
                    Element item = (Element) node;
                    String date = text(item, "pubDate");
                    Date parsed = DateParser.parse(date);
                    String year = null;
                    if (parsed != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(parsed);
                        year = String.valueOf(calendar.get(Calendar.YEAR));
                    }
                    items.add(new AudioItem(text(item, "title"), text(item, "description"),
                            enclosure.getAttribute("url"), channelAuthor, channelTitle, date, year,
                            seconds(text(item, "itunes:duration")), AudioItem.TrackType.REMOTE));
                }
            }
        }

        private static Element child(Element parent, String name) {
            for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                    return (Element) node;
                }
            }
            return null;
        }

        private static String text(Element parent, String name) {
            Element element = child(parent, name);
            return element == null ? null : element.getTextContent().trim();
        }

        /** @return the seconds of a duration written as seconds, M:SS or H:MM:SS (0 when unreadable). */
        private static int seconds(String duration) {
            int total = 0;
            try {
                for (String part : (duration == null ? "0" : duration).split(":")) {
                    total = total * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return total;
        }
    }

    /**
     * Saves a playlist to an app-private JSON file and loads it back; {@link #timestamp} is the file's
     * modification time.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** Modification time of the loaded file (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                File file = context.getFileStreamPath(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, count);
                    }
                }
                timestamp = file.lastModified();
                if (!isCancelled()) {
                    loaded = new JSONObject(bytes.toString("UTF-8"));
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = isCancelled() ? state : LoadState.FAILED;
                throw e;
            }
        }

        /** @return the playlist read by {@link #load}. */
        public Playlist createPlaylist(Context context) {
            Playlist result = new Playlist();
            result.id = loaded.optString("id", null);
            result.title = loaded.optString("title", null);
            result.folder = loaded.optString("folder", null);
            result.ownerClassName = loaded.optString("ownerClassName", null);
            result.ownerName = loaded.optString("ownerName", null);
            result.description = loaded.optString("description", null);
            result.imageUrl = loaded.optString("imageUrl", null);
            result.author = loaded.optString("author", null);
            result.link = loaded.optString("link", null);
            JSONArray items = loaded.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String type = item.optString("type", null);
                result.items.add(new AudioItem(item.optString("title", null), item.optString("description", null),
                        item.optString("uri", null), item.optString("artist", null), item.optString("album", null),
                        item.optString("date", null), item.optString("year", null), item.optInt("duration"),
                        type == null ? null : AudioItem.TrackType.valueOf(type)));
            }
            return result;
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("ownerName", playlist.ownerName);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("uri", item.uri);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("date", item.date);
                    entry.put("year", item.year);
                    entry.put("duration", item.duration);
                    entry.put("type", item.type == null ? null : item.type.name());
                    items.put(entry);
                }
                json.put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** @return {@code true} when the last load or save produced nothing. */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
