package com.mivorio.dev245803.app668938;

final class StreamLoadListener implements Loader.LoadListener {
    StreamLoadListener(Podcast25964 streamcast, AudioItem item) {
        super();

        outer = streamcast;
        this.item = item;
    }

    final Podcast25964 outer;
    final AudioItem item;

    @Override
    public final void onResult(StreamInfo stream_info) {
        outer.showTrackInfo(item, stream_info);
    }

    @Override
    public final void onStatus(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML in outer.lastBadHtml; others are
        // ignored.
        switch (error) {
        case -3:
        case -1:
            outer.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
