/*
 * Shows dialog 2 for one item with no loaded info: title and description come from the item, and
 * artist, album, year and Shoutcast text are emptied. Dialog 3 is removed and both pending fields
 * are cleared first.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25969InfoRunnable
	implements Runnable
{

	final Podcast25969 podcast;
	final AudioItem item;

	Podcast25969InfoRunnable(Podcast25969 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
