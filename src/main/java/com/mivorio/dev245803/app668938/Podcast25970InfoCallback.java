/*
 * Once a track's info loads, removes the GETTING_TRACK_INFO_DIALOG_ID dialog and fills the owner's
 * track fields from the item and the loaded info. It then clears pendingTask and pendingItem and
 * shows SHOW_TRACK_INFO_DIALOG_ID.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25970InfoCallback implements InfoCallback {
	final Podcast25970 owner;
	final AudioItem item;

	Podcast25970InfoCallback(Podcast25970 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(Podcast25970.GETTING_TRACK_INFO_DIALOG_ID);
		owner.pendingTask = null;
		owner.trackTitle = item.title;
		if (null != trackInfo) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Podcast25970.SHOW_TRACK_INFO_DIALOG_ID);
	}
}
