/*
 * Ends a failed track-info request on its Podcast25969 owner by removing dialog 3 and showing a
 * long toast.
 */
package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25969ErrorRunnable
	implements Runnable
{

	final Podcast25969 podcast;

	Podcast25969ErrorRunnable(Podcast25969 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
