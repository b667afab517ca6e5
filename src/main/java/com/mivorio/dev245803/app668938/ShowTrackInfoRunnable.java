package com.mivorio.dev245803.app668938;

    final class ShowTrackInfoRunnable implements Runnable {
        ShowTrackInfoRunnable(Podcast25964 podcastview, AudioItem item) {
            super();

            outer = podcastview;
            this.item = item;
        }

        final Podcast25964 outer;
        final AudioItem item;

        /**
         * Like TrackInfoListener but without metadata: only title and description come from item,
         * the rest are cleared before dialog 2 shows.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);

            outer.HidePauseButton();
            outer.ToggleScrolling();

            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackShoutcast = "";
            outer.trackDescription = item.description;

            outer.ShowPauseButton();

            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
