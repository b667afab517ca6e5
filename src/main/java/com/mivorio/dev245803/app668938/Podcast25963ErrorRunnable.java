/*
 * Removes the DIALOG_TRACKINFO_PROGRESS dialog from the given screen, then shows the
 * unable_to_get_track_info string there as a long toast.
 */
package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25963ErrorRunnable implements Runnable{

	final Podcast25963 podcast;

	Podcast25963ErrorRunnable(final Podcast25963 podcast){
		this.podcast = podcast;
	}

	@Override
	public final void run (){
		podcast.removeDialog(Podcast25963.DIALOG_TRACKINFO_PROGRESS);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
