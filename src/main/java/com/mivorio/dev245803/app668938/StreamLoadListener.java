/*
 * Ties a Loader's callbacks to one podcast and audio item, and passes a stream result straight to
 * showTrackInfo for that same item.
 */
package com.mivorio.dev245803.app668938;

final class StreamLoadListener implements Loader.LoadListener {
    StreamLoadListener(Podcast25964 podcast, AudioItem item) {
        super();

        this.podcast = podcast;
        this.item = item;
    }

    final Podcast25964 podcast;
    final AudioItem item;

    @Override
    public final void onResult(StreamInfo stream_info) {
        podcast.showTrackInfo(item, stream_info);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only error codes -3 and -1 keep the url in podcast.lastBadHtml; others are
        // ignored.
        switch (code) {
        case -3:
        case -1:
            podcast.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
