/*
 * Hands a loaded stream's info to the owner's showTrackInfo for the item fixed at construction,
 * and records some status urls.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25966StreamLoadListener
	implements Loader.LoadListener
{
	final Podcast25966 owner;
	final AudioItem item;

	Podcast25966StreamLoadListener(Podcast25966 podcast, AudioItem audioitem)
	{
		owner = podcast;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo metainfo)
	{
		owner.showTrackInfo(item, metainfo);
	}

	@Override
	public final void onStatus(String url, int resultCode)
	{
		switch (resultCode)
		{
		// Only codes -3 and -1 store the url in lastHtml; any other code leaves it unchanged.
		case -3: 
		case -1:
			owner.lastHtml = url;
			break;
		default:
			break;
		}
		return;
	}
}
