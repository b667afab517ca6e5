/*
 * Removes dialog 3 from its owner, then shows the unable_to_get_track_info string there as a long
 * toast.
 */
package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25967ErrorRunnable
	implements Runnable
{
	
	final Podcast25967 owner;
	
	Podcast25967ErrorRunnable(Podcast25967 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
