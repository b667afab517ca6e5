package com.mivorio.dev245803.app668938;

/**
 * A live stream's status as its Shoutcast status page (7.html) gives it. A streamStatus of 0 means
 * the stream is offline.
 */
public final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String currentSong = "";

    /**
     * The one shared instance that stands for "no stream info"; callers compare it by reference.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when no song is playing. */
    public String getCurrentSong() {
        return currentSong;
    }
}
