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
        Podcast25972.access$4500(podcast);
        Podcast25972.access$4700(podcast);
        podcast.titleInfo = item.title;
        podcast.artistInfo = "";
        podcast.albumInfo = "";
        podcast.yearInfo = "";
        podcast.shoutcastInfo = "";
        podcast.descriptionInfo = item.description;
        Podcast25972.access$4300(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
