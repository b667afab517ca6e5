/*
 * Once a track's info loads, fills the owner's track-info fields for the item given at
 * construction, clears trackInfoTask and trackInfoItem, and swaps DIALOG_TRACKINFO_PROGRESS for
 * DIALOG_TRACK_INFO. Title and description always come from the item.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25963InfoCallback implements InfoCallback{

	final Podcast25963 podcast;

	Podcast25963InfoCallback(final Podcast25963 podcast, final AudioItem audioItem){
		this.podcast = podcast;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onInfoLoaded (final TrackInfo trackInfo){
		podcast.removeDialog(Podcast25963.DIALOG_TRACKINFO_PROGRESS);
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null){
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		// Opened only after all the fields above are set.
		podcast.showDialog(Podcast25963.DIALOG_TRACK_INFO);
	}
}
