package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25970ErrorRunnable implements Runnable {
	final Podcast25970 owner;

	Podcast25970ErrorRunnable(Podcast25970 podcast) {
		owner = podcast;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
