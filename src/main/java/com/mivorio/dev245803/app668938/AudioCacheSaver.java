/*
 * Runs each request on the IntentService worker thread: it falls back to the same default file
 * name as the loader, serializes only the map's items with ObjectOutputStream, and sends one
 * broadcast per request whose action ends in SAVED or ERROR.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap in its intent to the app-private file named there and broadcasts SAVED
 * or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            fileName = "com.mivorio.dev245803.app668938_cache.dat";
        }
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.AUDIO_CACHE");
        // ERROR stays unless the write completes, so a missing map and a failed write both report
        // ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending to
                // them.
                ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
                try {
                    out.writeObject(map.items);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException err) {
                err.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev245803.app668938.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
