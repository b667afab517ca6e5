package com.mivorio.dev245803.app668938;

public interface InfoCallback {
    /** Called on the main thread; info is null when the tags could not be read. */
    void onInfoLoaded(TrackInfo info);
}
