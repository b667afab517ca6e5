/*
 * Listener given to a Loader while fetching information for one track. Status codes -3 and -1
 * record the URL in the podcast's lastBadHtml, and the result is handed with the item to
 * podcast.showTrackInfo.
 */
package com.mivorio.dev245803.app668938;

final class TrackInfoDownloadCallback implements Loader.LoadListener
{
    
    final Podcast25971 podcast;
    final AudioItem item;
    
    TrackInfoDownloadCallback(Podcast25971 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only codes -3 and -1 store their url in lastBadHtml. Any other value is
        // ignored.
        switch (code)
        {
        case -3:
        case -1:
            this.podcast.lastBadHtml = url;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onResult(StreamInfo downloadResult)
    { this.podcast.showTrackInfo(this.item, downloadResult); }
}
