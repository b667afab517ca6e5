/*
 * Receives loaded track info, removes dialog 3, clears the pending task and item, and fills the
 * podcast's info fields from the item and the track info before showing dialog 2. A null trackInfo
 * leaves artist, album and year empty; the shoutcast field is cleared either way and the info
 * scroll position is reset to the top.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25972InfoCallback implements InfoCallback {
    final Podcast25972 podcast;
    final AudioItem item;

    Podcast25972InfoCallback(final Podcast25972 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void onInfoLoaded(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.currentTask = null;
        podcast.titleInfo = item.title;
        if (trackInfo != null) {
            podcast.artistInfo = trackInfo.artist;
            podcast.albumInfo = trackInfo.album;
            podcast.yearInfo = trackInfo.year;
        }
        else {
            podcast.artistInfo = "";
            podcast.albumInfo = "";
            podcast.yearInfo = "";
        }
        podcast.shoutcastInfo = "";
        podcast.descriptionInfo = item.description;
        podcast.infoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }
}
