package com.mivorio.dev245803.app668938;

final class TrackInfoListener implements InfoCallback {
    TrackInfoListener(Podcast25964 podcastview, AudioItem item) {
        super();

        outer = podcastview;
        this.item = item;
    }

    final Podcast25964 outer;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(Podcast25964.DIALOG_GET_TRACK_INFO);

        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.trackInfoItem = null;

        outer.showDialog(Podcast25964.DIALOG_TRACK_INFO);
    }
}
