/*
 * Once a track's info loads, removes dialog 3, fills the owner's track-info fields from the item
 * and the loaded info, clears trackInfoTask and pendingTrack, then shows dialog 2.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25966InfoCallback
	implements InfoCallback
{
	final Podcast25966 owner;
	final AudioItem item;

	Podcast25966InfoCallback(Podcast25966 podcast, AudioItem audioitem)
	{
		owner = podcast;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
