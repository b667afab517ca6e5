/*
 * Shows dialog 2 for one item when no track info was loaded. Artist, album, year and Shoutcast
 * text are emptied, and title and description come from the item. Dialog 3 is removed first and
 * the task is cleared.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25967InfoRunnable
	implements Runnable
{
	
	final Podcast25967 owner;
	final AudioItem item;
	
	Podcast25967InfoRunnable(Podcast25967 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
