package com.mivorio.dev245803.app668938;

/**
 * Shows the track-info dialog with only title and description. Unlike the InfoCallback path,
 * the pending item is cleared before the fields are set.
 */
final class Podcast25962InfoRunnable implements Runnable{

	final Podcast25962 podcast;

	Podcast25962InfoRunnable(final Podcast25962 podcast, final AudioItem audioItem){
		this.podcast = podcast;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void run (){
		podcast.removeDialog(Podcast25962.DIALOG_GETTING_TRACK_INFO);
		podcast.infoTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast25962.DIALOG_TRACK_INFO);
	}
}
