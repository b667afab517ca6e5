/*
 * Once a track's info loads, fills the owner's track-info fields for the audio item given at
 * construction and swaps the getting-info dialog for DIALOG_TRACK_INFO. Title and description
 * always come from the item, while artist, album and year come from trackInfo.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25962InfoCallback implements InfoCallback{

	final Podcast25962 podcast;

	Podcast25962InfoCallback(final Podcast25962 podcast, final AudioItem audioItem){
		this.podcast = podcast;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onInfoLoaded (final TrackInfo trackInfo){
		podcast.removeDialog(Podcast25962.DIALOG_GETTING_TRACK_INFO);
		podcast.infoTask = null;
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
		podcast.pendingItem = null;
		// Runs last, after every field, the zeroed scroll offset and the cleared pending item are
		// in place.
		podcast.showDialog(Podcast25962.DIALOG_TRACK_INFO);
	}
}
