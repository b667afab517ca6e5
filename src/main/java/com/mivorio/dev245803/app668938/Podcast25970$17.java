package com.mivorio.dev245803.app668938;

final class Podcast25970$17 implements Runnable {
	final Podcast25970 owner;
	final AudioItem val$item;

	Podcast25970$17(Podcast25970 podcast, AudioItem audioItem) {
		owner = podcast;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = val$item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = val$item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
