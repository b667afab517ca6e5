package com.mivorio.dev245803.app668938;

/**
 * Shows the track-info dialog with only title and description. Unlike the InfoCallback path,
 * prepareTrackInfoDialog runs before the fields are set.
 */
final class Podcast25962$17 implements Runnable{

	final Podcast25962 podcast;

	Podcast25962$17(final Podcast25962 podcast, final AudioItem audioItem){
		this.podcast = podcast;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void run (){
		podcast.removeDialog(3);
		Podcast25962.clearTrackInfoState(podcast);
		Podcast25962.prepareTrackInfoDialog(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast25962.finishTrackInfoUpdate(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
