/*
 * Callback that fills the podcast's track-info fields once information for one item has loaded,
 * then dismisses dialog 3 and shows dialog 2. The title and description always come from the item;
 * artist, album and year come from the loaded TrackInfo when there is one.
 */
package com.mivorio.dev245803.app668938;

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
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
        this.podcast.removeDialog(3);
        this.podcast.activeTask = null;
        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo is handled like a failed lookup: artist, album and year are set to
        // empty strings, as in the fallback runnable.
        if (trackInfo != null)
        {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whatever was loaded.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        // pendingItem is cleared only after every field is filled, just before the dialog is
        // shown.
        this.podcast.pendingItem = null;
        this.podcast.showDialog(2);
    }
}
