/*
 * Shows dialog 2 without track details. After removing dialog 3 and clearing the pending task and
 * item, it takes the title and description from the item, blanks the artist, album, year and
 * shoutcast fields, and resets the scroll position.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25972InfoRunnable implements Runnable {
    final Podcast25972 podcast;
    final AudioItem item;

    Podcast25972InfoRunnable(final Podcast25972 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.currentTask = null;
        podcast.pendingItem = null;
        podcast.titleInfo = item.title;
        podcast.artistInfo = "";
        podcast.albumInfo = "";
        podcast.yearInfo = "";
        podcast.shoutcastInfo = "";
        podcast.descriptionInfo = item.description;
        podcast.infoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
