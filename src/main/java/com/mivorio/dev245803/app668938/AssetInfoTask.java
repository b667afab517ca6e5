package com.mivorio.dev245803.app668938;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset in the background and hands them to the callback on the main
 * thread. The descriptor is closed when done. A cancelled task calls nothing.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancelable {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not a media file the platform can read.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
