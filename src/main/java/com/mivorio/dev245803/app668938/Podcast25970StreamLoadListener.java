/*
 * Forwards a loaded stream's info to the owner's showTrackInfo for its item and records some
 * status urls.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25970StreamLoadListener implements Loader.LoadListener {
	final Podcast25970 owner;
	final AudioItem item;

	Podcast25970StreamLoadListener(Podcast25970 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onStatus(String url, int code) {
		// Codes -3 and -1 store the url in lastHtml; every other code returns without touching it.
		switch (code) {
			case -3:
			case -1:
				owner.lastHtml = url;
				return;
			default:
				return;
		}
	}
}
