/*
 * Closes the owner's track-info progress dialog, then shows a long toast saying that the track
 * info could not be read.
 */
package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25970ErrorRunnable implements Runnable {
	final Podcast25970 owner;

	Podcast25970ErrorRunnable(Podcast25970 podcast) {
		owner = podcast;
	}

	@Override
	public final void run() {
		owner.removeDialog(Podcast25970.GETTING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
