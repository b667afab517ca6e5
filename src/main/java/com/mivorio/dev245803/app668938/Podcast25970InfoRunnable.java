/*
 * Shows the track-info dialog for an item using only its title and description. It closes the
 * progress dialog, clears the pending task and item, blanks every tag field and resets the scroll.
 * All of these fields are set before showDialog is called.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25970InfoRunnable implements Runnable {
	final Podcast25970 owner;
	final AudioItem item;

	Podcast25970InfoRunnable(Podcast25970 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Podcast25970.GETTING_TRACK_INFO_DIALOG_ID);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Podcast25970.SHOW_TRACK_INFO_DIALOG_ID);
	}
}
