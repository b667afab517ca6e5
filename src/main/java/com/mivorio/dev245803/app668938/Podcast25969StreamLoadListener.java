/*
 * Forwards a loaded stream's info to the owner's showTrackInfo for the item fixed at construction,
 * and keeps some status urls in lastBadHtml.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25969StreamLoadListener
	implements Loader.LoadListener
{

	final Podcast25969 podcast;
	final AudioItem item;

	Podcast25969StreamLoadListener(Podcast25969 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streaminfo)
	{
		podcast.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onStatus(String url, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 overwrite lastBadHtml; other codes leave it unchanged.
		case -3:
		case -1:
			podcast.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
}
