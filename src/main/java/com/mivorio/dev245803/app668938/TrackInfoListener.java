/*
 * Fills the podcast's track-info fields from a loaded TrackInfo together with the item's title and
 * description, then replaces the progress dialog with the track-info dialog.
 */
package com.mivorio.dev245803.app668938;

final class TrackInfoListener implements InfoCallback {
    TrackInfoListener(Podcast25964 podcast, AudioItem item) {
        super();

        this.podcast = podcast;
        this.item = item;
    }

    final Podcast25964 podcast;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        podcast.removeDialog(Podcast25964.DIALOG_GET_TRACK_INFO);

        podcast.trackInfoTask = null;

        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // On this path the shoutcast field is blank whether or not trackinfo is null.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.trackInfoScrollY = 0;

        podcast.showingTrackInfo = true;

        // trackInfoItem is cleared only after the fields are filled, just before the dialog is
        // shown.
        podcast.trackInfoItem = null;

        podcast.showDialog(Podcast25964.DIALOG_TRACK_INFO);
    }
}
