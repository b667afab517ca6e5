package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25968ErrorRunnable implements Runnable {
	final Podcast25968 podcast;
	
	 Podcast25968ErrorRunnable(Podcast25968 podcast) {
		super();
		this.podcast=podcast;
	}

	@Override
	public final void run() {
            podcast.removeDialog(3);
            // 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
            Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
        }
	}
