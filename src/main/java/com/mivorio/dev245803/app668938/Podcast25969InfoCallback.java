/*
 * Once a track's info loads, removes dialog 3, clears pendingTask and pendingItem, fills the
 * owner's track-info fields from the item and the loaded info, then shows dialog 2.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25969InfoCallback
	implements InfoCallback
{

	final Podcast25969 podcast;
	final AudioItem item;

	Podcast25969InfoCallback(Podcast25969 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
}
