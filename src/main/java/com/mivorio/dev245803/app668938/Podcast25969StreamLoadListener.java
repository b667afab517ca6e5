package com.mivorio.dev245803.app668938;

final class Podcast25969StreamLoadListener
	implements Loader.LoadListener
{

	final Podcast25969 mWrapped;
	final AudioItem item;

	Podcast25969StreamLoadListener(Podcast25969 podcast25969, AudioItem audioitem)
	{
		mWrapped = podcast25969;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streaminfo)
	{
		mWrapped.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		switch (i)
		{
		// Only codes -3 and -1 keep the error text in lastBadHtml; every other code is ignored.
		case -3:
		case -1:
			mWrapped.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
