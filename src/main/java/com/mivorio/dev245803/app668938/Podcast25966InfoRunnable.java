/*
 * Fills the owner's track-info fields from the item alone and opens dialog 2, as
 * Podcast25966InfoCallback does with tag data.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25966InfoRunnable
	implements Runnable
{
	final Podcast25966 owner;
	final AudioItem item;

	Podcast25966InfoRunnable(Podcast25966 podcast, AudioItem audioitem)
	{
		owner = podcast;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		//Show track info with only the item's title and description.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Here pendingTrack is cleared before the fields are set; the callback clears it last.
		owner.pendingTrack = null;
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
