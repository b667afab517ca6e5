/*
 * Ends a failed track-info fetch on its Podcast25965 owner by showing a long toast.
 */
package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25965ErrorRunnable implements Runnable
{
	final Podcast25965 podcast;

	Podcast25965ErrorRunnable(Podcast25965 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(Podcast25965.IDD_GETTING_TRACK_INFO);
		// The owner also serves as the toast's Context.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
