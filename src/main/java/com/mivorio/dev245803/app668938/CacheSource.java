/*
 * A contract of cache entries keyed by episode URI string, mostly as matching set and get pairs
 * for each field. The combined setters change two fields in one call. A CacheListener can be
 * registered for status changes.
 */
package com.mivorio.dev245803.app668938;

import com.mivorio.dev245803.app668938.CacheItem.CacheState;

/**
 * The per-URI cache entries: status, downloaded flag, local file name and saved play position.
 */
public interface CacheSource {

    void setListener(CacheListener listener);

    void setStatus(String uri, CacheState state);

    CacheState getStatus(String uri);

    void setErrorState(String uri, int errorState);

    int getErrorState(String uri);

    /**
     * Sets both values in one call rather than two separate setters.
     */
    void setErrorStateAndStatus(String uri, int errorState, CacheState state);

    void setDownloaded(String uri, boolean downloaded);

    boolean isDownloaded(String uri);

    boolean contains(String uri);

    void setFileName(String uri, String localName);

    String getFileName(String uri);

    String getFilePath(String uri);

    String createFileName(String uri);

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setPosition(String uri, int positionMs);

    int getSavedPosition(String uri);

    void setPositionAndState(String uri, int positionMs, CacheState state);
}
