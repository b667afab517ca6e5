/*
 * Ends a failed track-info request on its Podcast25966 owner: dialog 3 is removed, then a long
 * toast is shown.
 */
package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25966ErrorRunnable
	implements Runnable
{
	final Podcast25966 owner;

	Podcast25966ErrorRunnable(Podcast25966 podcast)
	{
		owner = podcast;
	}

	@Override
	public final void run()
	{
		//Show error message.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
