package com.mivorio.dev245803.app668938;

/**
 * Told of every status set on a cache entry.
 */
public interface CacheListener {

    void onStatusChanged(String fileName, CacheItem.CacheState state);
}
