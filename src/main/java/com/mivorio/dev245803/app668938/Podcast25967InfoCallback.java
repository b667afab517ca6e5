package com.mivorio.dev245803.app668938;

final class Podcast25967InfoCallback
	implements InfoCallback
{
	
	final Podcast25967 owner;
	final AudioItem item;
	
	Podcast25967InfoCallback(Podcast25967 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		// Fields are filled before the scroll reset so the views show this item. A null
		// trackinfo leaves artist, album and year empty rather than stale. Dialog 2 opens last,
		// after dialog 3 is removed.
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
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
