/*
 * Once a track's info loads, copies the item's title and description and the loaded artist, album
 * and year into the owner's track-info fields. It then swaps IDD_GETTING_TRACK_INFO for
 * IDD_TRACK_INFO, clearing trackInfoTask and pendingTrackInfoItem on the way.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25965InfoCallback implements InfoCallback
{
	final Podcast25965 podcast;
	final AudioItem item;

	Podcast25965InfoCallback(Podcast25965 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		this.podcast.removeDialog(Podcast25965.IDD_GETTING_TRACK_INFO);
		this.podcast.trackInfoTask = null;
		this.podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		// The scroll offset goes back to 0 for each newly shown track.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.pendingTrackInfoItem = null;
		this.podcast.showDialog(Podcast25965.IDD_TRACK_INFO);
	}
}
