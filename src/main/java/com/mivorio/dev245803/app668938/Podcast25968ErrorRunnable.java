/*
 * Handles a failed track-info fetch on a Podcast25968 screen: it removes DIALOG_GET_TRACK_INFO and
 * shows a long toast, with the screen as Context.
 */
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
            podcast.removeDialog(Podcast25968.DIALOG_GET_TRACK_INFO);
            // The progress dialog is closed first.
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
	}
