/*
 * Runs each request on the IntentService worker thread: it picks the file name (the default when
 * the extra is missing or empty), fills a fresh AudioCacheMap from that file when the file exists,
 * and always sends exactly one broadcast with the file name and the map, which stays empty if
 * reading fails. The saver writes the same file under the same extra key and default name, so a
 * map saved there loads back here.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the AudioCacheMap from the app-private file named in its intent and broadcasts LOADED
 * with it, or ERROR. A file not yet written loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            fileName = "com.mivorio.dev245803.app668938_cache.dat";
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev245803.app668938.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap map = new AudioCacheMap();
        if (new File(getFilesDir(), fileName).exists()) {
            try {
                FileInputStream fileIn = openFileInput(fileName);
                ObjectInputStream in;
                // The ObjectInputStream constructor reads the stream header, so a damaged or empty
                // file fails here, before there is an in to close; that is why the raw stream is
                // closed by hand.
                try {
                    in = new ObjectInputStream(fileIn);
                } catch (IOException headerErr) {
                    fileIn.close();
                    throw headerErr;
                }
                try {
                    map.items = (HashMap<String, CacheItem>) in.readObject();
                } finally {
                    in.close();
                }
            } catch (IOException | ClassNotFoundException | ClassCastException err) {
                err.printStackTrace();
                broadcastIntent.setAction("com.mivorio.dev245803.app668938.AudioCacheLoader.broadcast.ERROR");
            }
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcastIntent);
    }
}
