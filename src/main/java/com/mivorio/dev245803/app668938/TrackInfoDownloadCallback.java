package com.mivorio.dev245803.app668938;

/**
 * Passes download progress and the result for one track back to its podcast.
 */
final class TrackInfoDownloadCallback implements Callbacks.DownloadCallback
{
    
    final Podcast25971 podcast;
    final AudioItem item;
    
    TrackInfoDownloadCallback(Podcast25971 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onProgress(String message, int progress)
    {
        // Only progress values -3 and -1 store their message in lastHtml. Any other value is
        // ignored.
        switch (progress)
        {
        case -3:
        case -1:
            this.podcast.lastHtml = message;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult)
    { Podcast25971.access$2500(this.podcast, this.item, downloadResult); }
}
