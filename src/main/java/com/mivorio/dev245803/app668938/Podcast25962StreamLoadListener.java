package com.mivorio.dev245803.app668938;

/**
 * Load listener for one audio item. It shows the stream info on success and keeps the url only
 * for result codes -3 and -1.
 */
final class Podcast25962StreamLoadListener implements Loader.LoadListener{

	final Podcast25962 podcast;

	Podcast25962StreamLoadListener(final Podcast25962 podcast, final AudioItem audioItem){
		this.podcast = podcast;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onResult (final StreamInfo streamInfo){
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onStatus (final String url, final int resultCode){
		switch (resultCode){
			case -3:
			case -1:
				podcast.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
