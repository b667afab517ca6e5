package com.mivorio.dev245803.app668938;

final class Podcast25966$16
	implements InfoCallback
{
	final Podcast25966 owner;
	final AudioItem item;

	Podcast25966$16(Podcast25966 podcast, AudioItem audioitem)
	{
		owner = podcast;
		item = audioitem;
	}

	/**
	 * Title and description always come from the item. A null trackinfo leaves artist, album and
	 * year empty, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Podcast25966.access$4500(owner);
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
		Podcast25966.access$4300(owner);
		owner.showingTrackInfo = true;
		Podcast25966.access$4700(owner);
		owner.showDialog(2);
	}
}
