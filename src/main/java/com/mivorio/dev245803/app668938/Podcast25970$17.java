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
		Podcast25970.access$4500(owner);
		Podcast25970.access$4700(owner);
		owner.trackTitle = val$item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = val$item.description;
		Podcast25970.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
