package com.mivorio.dev245803.app668938;

import android.widget.Toast;

    final class UnableToLoadInfoRunnable implements Runnable {
        UnableToLoadInfoRunnable(Podcast25964 podcastview) {
            super();

            outer = podcastview;
        }

        final Podcast25964 outer;

        @Override
        public final void run() {
            outer.removeDialog(Podcast25964.DIALOG_GET_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
