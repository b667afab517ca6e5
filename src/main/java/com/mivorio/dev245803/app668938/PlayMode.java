package com.mivorio.dev245803.app668938;

/**
 * How an episode starts: streamed at once, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
