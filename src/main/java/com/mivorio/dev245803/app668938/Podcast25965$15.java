package com.mivorio.dev245803.app668938;

/**
 * Passes stream info loaded for the item on to the owner.
 */
final class Podcast25965$15 implements Loader.LoadListener
{
	final /* synthetic */ Podcast25965 this$0;
	final /* synthetic */ AudioItem val$a;

	Podcast25965$15(Podcast25965 podcast, AudioItem item)
	{
		this.this$0 = podcast;
		this.val$a = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		this.this$0.onTrackInfoLoaded(this.val$a, streamInfo);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 keep the message for later use; other codes are ignored.
		case -3:
		case -1:
			this.this$0.lastFailedTrackUrl = message;
			break;
		default:
			break;
		}
	}
}
