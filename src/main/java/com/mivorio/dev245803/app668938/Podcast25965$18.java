package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class Podcast25965$18 implements Runnable
{
	final /* synthetic */ Podcast25965 this$0;

	Podcast25965$18(Podcast25965 podcast)
	{
		this.this$0 = podcast;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
