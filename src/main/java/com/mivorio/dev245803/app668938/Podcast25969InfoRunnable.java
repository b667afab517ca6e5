package com.mivorio.dev245803.app668938;

final class Podcast25969InfoRunnable
	implements Runnable
{

	final Podcast25969 mWrapped;
	final AudioItem item;

	Podcast25969InfoRunnable(Podcast25969 podcast25969, AudioItem audioitem)
	{
		mWrapped = podcast25969;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		mWrapped.removeDialog(3);
		mWrapped.pendingTask = null;
		mWrapped.pendingItem = null;
		mWrapped.trackInfoTitle = item.title;
		// On this path everything except title and description is always blanked before the dialog
		// is shown.
		mWrapped.trackInfoArtist = "";
		mWrapped.trackInfoAlbum = "";
		mWrapped.trackInfoYear = "";
		mWrapped.trackInfoShoutcast = "";
		mWrapped.trackInfoDescription = item.description;
		mWrapped.trackInfoScrollY = 0;
		mWrapped.showingTrackInfo = true;
		mWrapped.showDialog(2);
	}
}
