/*
 * Removes dialog 3 from the podcast screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25972ErrorRunnable implements Runnable {
	final Podcast25972 podcast;

	Podcast25972ErrorRunnable(final Podcast25972 podcast) {
		this.podcast = podcast;
	}

	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
