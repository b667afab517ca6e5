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
            outer.removeDialog(Podcast25964.DIALOG_GET_TRACK_INFO);

            outer.trackInfoTask = null;
            outer.trackInfoItem = null;

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            outer.trackInfoScrollY = 0;

            outer.showingTrackInfo = true;
            outer.showDialog(Podcast25964.DIALOG_TRACK_INFO);
        }
    }
