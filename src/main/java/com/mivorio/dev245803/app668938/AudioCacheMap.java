/*
 * Keeps one CacheItem per episode URI in a HashMap that the saver and loader move between
 * processes and disk. Setters go through entry(), which creates a blank item for a new URI.
 * Getters go through getItem(), which falls back to CacheItem.empty() without storing anything, so
 * reading never adds a key and contains() turns true only after some setter has run. Only
 * setStatus calls the listener, and the combined setters set their other field first, so the
 * listener already sees both new values.
 */
package com.mivorio.dev245803.app668938;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev245803.app668938.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;

/**
 * The map of episode URI to CacheItem. Every status set is passed to the listener. It is parcelled
 * into the saver's intent and the loader's broadcast; its items are serialized into the cache file.
 */
public class AudioCacheMap implements CacheSource, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so the loader and saver can replace or serialize it directly; CacheItem
     * values must be Serializable, both for the cache file and for writeSerializable.
     */
    HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    // the entry for uri, made when missing
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setStatus(String uri, CacheState state) {
        entry(uri).state = state;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public void setErrorState(String uri, int errorState) {
        entry(uri).errorState = errorState;
    }

    @Override
    public int getErrorState(String uri) {
        return getItem(uri).errorState;
    }

    @Override
    public void setErrorStateAndStatus(String uri, int errorState, CacheState state) {
        setErrorState(uri, errorState);
        setStatus(uri, state);
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public void setFileName(String uri, String localName) {
        entry(uri).fileName = localName;
    }

    @Override
    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    @Override
    public String getFilePath(String uri) {
        String fileName = getFileName(uri);
        // An empty stored name yields an empty path rather than the bare cache directory.
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    @Override
    public String createFileName(String uri) {
        // The hex hash code in front keeps apart two URIs whose guessed names match, for example
        // two feeds that both end in episode.mp3, as long as their hash codes differ.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Built again on each call from the shared external storage root, not from the app-private
        // files directory the cache file lives in.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev245803.app668938/cache").getPath();
    }

    @Override
    public void setPosition(String uri, int positionMs) {
        entry(uri).position = positionMs;
    }

    @Override
    public int getSavedPosition(String uri) {
        return getItem(uri).position;
    }

    @Override
    public void setPositionAndState(String uri, int positionMs, CacheState state) {
        setPosition(uri, positionMs);
        setStatus(uri, state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the items travel; the listener is not written, so a map rebuilt by CREATOR starts
        // with no listener.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @SuppressWarnings("unchecked")
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            map.items = (HashMap<String, CacheItem>) source.readSerializable();
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
