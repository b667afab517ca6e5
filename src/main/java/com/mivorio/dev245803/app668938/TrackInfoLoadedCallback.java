package com.mivorio.dev245803.app668938;

/**
 * Fills the podcast's track fields from the loaded info, then shows dialog 2.
 */
final class TrackInfoLoadedCallback implements InfoCallback
{
    
    final Podcast25971 podcast;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Podcast25971 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.podcast.removeDialog(3);
        Podcast25971.access$4500(this.podcast);
        this.podcast.trackTitle = this.item.title;
        // Without info, the fields are set to empty strings rather than null, so they are never
        // left holding the previous track's values.
        if (trackInfo != null)
        {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        }
        else
        {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        // Always cleared for items handled here.
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast25971.access$4300(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast25971.access$4700(this.podcast);
        // Shown only after every track field is set.
        this.podcast.showDialog(2);
    }
}
