/*
 * Passes loaded stream info to the owner's showTrackInfo for its item; status codes -3 and -1
 * store the url in lastErrorHtml.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25967StreamLoadListener
	implements Loader.LoadListener
{
	
	final Podcast25967 owner;
	final AudioItem item;
	
	Podcast25967StreamLoadListener(Podcast25967 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streaminfo)
	{
		owner.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onStatus(java.lang.String url, int code)
	{
// There is no default case, so any other code falls through the switch and leaves lastErrorHtml as
// it was.
switch(code) {
	case -3:
	case -1:
		owner.lastErrorHtml = url;
		break;
}
	}
}
