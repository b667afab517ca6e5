/*
 * A mutable, serializable record of one cached episode: its state, downloaded flag, error code,
 * local file name and resume position. A new item starts as NONE, not downloaded, error -1, empty
 * file name and position 0. Each CacheState carries a string resource id for its label.
 */
package com.mivorio.dev245803.app668938;

import android.content.Context;

import java.io.Serializable;

/**
 * One cache entry, kept per episode URI in AudioCacheMap and saved with it.
 */
public class CacheItem implements Serializable {

    /**
     * A fixed id lets saved entries still be read back after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The resource is resolved on each call, so the label follows the given context's current
         * language.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public int errorState = -1;
    public String fileName = "";
    // resume position in ms, 0 when none
    public int position;

    /**
     * Each call gives a new instance with the defaults, so changing one never affects another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
