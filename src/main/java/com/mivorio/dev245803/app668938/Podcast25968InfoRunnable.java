/*
 * Mirrors Podcast25968InfoCallback on the same Podcast25968 fields, but without a TrackInfo, and
 * it clears pendingTrackItem first instead of last.
 */
package com.mivorio.dev245803.app668938;

/**
 * Fallback that shows dialog 2 with only the item's title and description; all other track info
 * fields are blanked.
 */
final class Podcast25968InfoRunnable implements Runnable {
	final Podcast25968 podcast;
	final AudioItem item;
	
	 Podcast25968InfoRunnable(Podcast25968 podcast, AudioItem item) {
		super();
		this.podcast=podcast;
		this.item = item;	
	}

	@Override
	public final void run() {
            podcast.removeDialog(Podcast25968.DIALOG_GET_TRACK_INFO);
            // The task and the pending item are nulled before the dialog opens, so the owner holds
            // no request for this item afterwards.
            podcast.trackInfoTask = null;
            podcast.pendingTrackItem = null;
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            // Scroll starts again at the top.
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.showDialog(Podcast25968.DIALOG_TRACK_INFO);
        }
	}
