package com.mivorio.dev245803.app668938;

/**
 * Shows the track-info dialog with only title and description. Unlike the InfoCallback path,
 * prepareTrackInfoDialog runs before the fields are set.
 */
final class Podcast25963$17 implements Runnable{

	final Podcast25963 podcast;

	Podcast25963$17(final Podcast25963 podcast, final AudioItem audioItem){
		this.podcast = podcast;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void run (){
		podcast.removeDialog(3);
		Podcast25963.clearTrackInfoState(podcast);
		Podcast25963.prepareTrackInfoDialog(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast25963.finishTrackInfoUpdate(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
