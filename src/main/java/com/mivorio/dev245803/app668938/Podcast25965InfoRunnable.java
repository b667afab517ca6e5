/*
 * Sets the same Podcast25965 fields as Podcast25965InfoCallback, but never reads a TrackInfo, and
 * it clears pendingTrackInfoItem before the fields are set rather than last.
 */
package com.mivorio.dev245803.app668938;

/**
 * Shows the same info dialog using only the item's title and description, with tag fields left
 * empty.
 */
final class Podcast25965InfoRunnable implements Runnable
{
	final Podcast25965 podcast;
	final AudioItem item;

	Podcast25965InfoRunnable(Podcast25965 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(Podcast25965.IDD_GETTING_TRACK_INFO);
		this.podcast.trackInfoTask = null;
		this.podcast.pendingTrackInfoItem = null;
		this.podcast.trackInfoTitle = item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		// Scroll is reset so the dialog does not open at an earlier track's offset.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(Podcast25965.IDD_TRACK_INFO);
	}
}
