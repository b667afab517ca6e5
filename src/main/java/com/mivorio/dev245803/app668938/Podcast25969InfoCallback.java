package com.mivorio.dev245803.app668938;

final class Podcast25969InfoCallback
	implements InfoCallback
{

	final Podcast25969 mWrapped;
	final AudioItem item;

	Podcast25969InfoCallback(Podcast25969 podcast25969, AudioItem audioitem)
	{
		mWrapped = podcast25969;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		mWrapped.removeDialog(3);
		mWrapped.pendingTask = null;
		mWrapped.trackInfoTitle = item.title;
		// A null trackinfo still opens the dialog. Artist, album and year are blanked so that
		// values from an earlier track don't remain.
		if (trackinfo != null)
		{
			mWrapped.trackInfoArtist = trackinfo.artist;
			mWrapped.trackInfoAlbum = trackinfo.album;
			mWrapped.trackInfoYear = trackinfo.year;
		} else
		{
			mWrapped.trackInfoArtist = "";
			mWrapped.trackInfoAlbum = "";
			mWrapped.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		mWrapped.trackInfoShoutcast = "";
		mWrapped.trackInfoDescription = item.description;
		mWrapped.trackInfoScrollY = 0;
		mWrapped.showingTrackInfo = true;
		mWrapped.pendingItem = null;
		mWrapped.showDialog(2);
	}
}
