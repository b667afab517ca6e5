package com.mivorio.dev245803.app668938;

/**
 * Passes stream info loaded for the item on to the owner.
 */
final class Podcast25965StreamLoadListener implements Loader.LoadListener
{
	final Podcast25965 podcast;
	final AudioItem item;

	Podcast25965StreamLoadListener(Podcast25965 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		this.podcast.onTrackInfoLoaded(this.item, streamInfo);
	}

	@Override
	public final void onStatus(String url, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 keep the url for later use; other codes are ignored.
		case -3:
		case -1:
			this.podcast.lastFailedTrackUrl = url;
			break;
		default:
			break;
		}
	}
}
