package com.mivorio.dev245803.app668938;

/**
 * Shows the track-info dialog with only title and description. Unlike the InfoCallback path,
 * the pending item is cleared before the fields are set.
 */
final class Podcast25963InfoRunnable implements Runnable{

	final Podcast25963 podcast;

	Podcast25963InfoRunnable(final Podcast25963 podcast, final AudioItem audioItem){
		this.podcast = podcast;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void run (){
		podcast.removeDialog(Podcast25963.DIALOG_TRACKINFO_PROGRESS);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast25963.DIALOG_TRACK_INFO);
	}
}
