package com.mivorio.dev245803.app668938;

final class Podcast25972StreamLoadListener implements Loader.LoadListener {
	final Podcast25972 podcast;
	final AudioItem item;

	Podcast25972StreamLoadListener(final Podcast25972 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	public final void onResult(StreamInfo streamInfo) {
		podcast.onTrackInfoReady(item, streamInfo);
	}

	/**
	 * Only codes -3 and -1 record the url in lastBadHtml; every other code is ignored.
	 */
	public final void onStatus(final String url, final int code) {
		switch (code) {
		case -3:
		case -1:
			podcast.lastBadHtml = url;
			break;
		}
	}
}
