package com.mivorio.dev245803.app668938;

/**
 * Used when no track info is available. It shows the item's title and description with all other
 * fields blank.
 */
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
        Podcast25971.access$4500(this.podcast);
        Podcast25971.access$4700(this.podcast);
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast25971.access$4300(this.podcast);
        this.podcast.showingTrackInfo = true;
        // Shown only after every track field is set.
        this.podcast.showDialog(2);
    }
}
