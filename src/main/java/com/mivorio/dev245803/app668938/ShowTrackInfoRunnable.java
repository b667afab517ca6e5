/*
 * Closes the track-info progress dialog and opens the track-info dialog, filled only from the
 * item's own title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev245803.app668938;

    final class ShowTrackInfoRunnable implements Runnable {
        ShowTrackInfoRunnable(Podcast25964 podcast, AudioItem item) {
            super();

            this.podcast = podcast;
            this.item = item;
        }

        final Podcast25964 podcast;
        final AudioItem item;

        @Override
        public final void run() {
            podcast.removeDialog(Podcast25964.DIALOG_GET_TRACK_INFO);

            // The pending lookup references are cleared before the result fields are filled and
            // the dialog is shown.
            podcast.trackInfoTask = null;
            podcast.trackInfoItem = null;

            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;

            // The dialog opens scrolled to the top.
            podcast.trackInfoScrollY = 0;

            podcast.showingTrackInfo = true;
            podcast.showDialog(Podcast25964.DIALOG_TRACK_INFO);
        }
    }
