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
    public final void onInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);

        outer.HidePauseButton();

        outer.trackTitle = item.title;
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.ShowPauseButton();

        outer.showingTrackInfo = true;

        outer.ToggleScrolling();

        outer.showDialog(2);
    }
}
