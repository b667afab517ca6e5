/*
 * Removes the DIALOG_GETTING_TRACK_INFO dialog from the given screen, then shows the
 * unable_to_get_track_info string there as a long toast.
 */
package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25962ErrorRunnable implements Runnable{

	final Podcast25962 podcast;

	Podcast25962ErrorRunnable(final Podcast25962 podcast){
		this.podcast = podcast;
	}

	@Override
	public final void run (){
		podcast.removeDialog(Podcast25962.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
