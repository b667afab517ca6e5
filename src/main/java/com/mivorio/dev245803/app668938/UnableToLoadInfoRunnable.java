/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched, leaving the podcast's track-info fields as they were.
 */
package com.mivorio.dev245803.app668938;

import android.widget.Toast;

    final class UnableToLoadInfoRunnable implements Runnable {
        UnableToLoadInfoRunnable(Podcast25964 podcast) {
            super();

            this.podcast = podcast;
        }

        final Podcast25964 podcast;

        @Override
        public final void run() {
            podcast.removeDialog(Podcast25964.DIALOG_GET_TRACK_INFO);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
