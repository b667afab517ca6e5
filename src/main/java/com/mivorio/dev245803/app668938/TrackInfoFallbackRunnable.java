/*
 * Runnable that shows dialog 2 with only the item's title and description. Before that, it
 * dismisses dialog 3 and clears the active task, the pending item and every other track-info
 * field.
 */
package com.mivorio.dev245803.app668938;

final class TrackInfoFallbackRunnable implements Runnable
{
    
    final Podcast25971 podcast;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Podcast25971 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog(3);
        // Both are cleared first so that nothing is recorded as still fetching when the fallback
        // dialog opens.
        this.podcast.activeTask = null;
        this.podcast.pendingItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The scroll offset is reset and showingTrackInfo is set before showDialog, so the dialog
        // is built from these freshly set values.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
