package com.mivorio.dev245803.app668938;

/**
 * Fallback that shows dialog 2 with only the item's title and description; all other track info
 * fields are blanked.
 */
final class Podcast25968$17 implements Runnable {
	final Podcast25968 podcast;
	final AudioItem item;
	
	 Podcast25968$17(Podcast25968 podcast, AudioItem item) {
		super();
		this.podcast=podcast;
		this.item = item;	
	}

	@Override
	public final void run() {
            podcast.removeDialog(3);
            Podcast25968.access$4500(podcast);
            Podcast25968.access$4700(podcast);
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            Podcast25968.access$4300(podcast);
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
	}
