package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25969ErrorRunnable
	implements Runnable
{

	final Podcast25969 mWrapped;

	Podcast25969ErrorRunnable(Podcast25969 podcast25969)
	{
		mWrapped = podcast25969;
	}

	@Override
	public final void run()
	{
		mWrapped.removeDialog(3);
		// Duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(mWrapped, R.string.unable_to_get_track_info, 1).show();
	}
}
