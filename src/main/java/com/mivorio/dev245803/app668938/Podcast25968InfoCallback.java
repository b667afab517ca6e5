/*
 * Once a track's info loads, writes the item's title and description, plus the loaded artist,
 * album and year, into the owner's track-info fields. It then swaps DIALOG_GET_TRACK_INFO for
 * DIALOG_TRACK_INFO after clearing trackInfoTask and pendingTrackItem.
 */
package com.mivorio.dev245803.app668938;

final class Podcast25968InfoCallback implements InfoCallback {
	final Podcast25968 podcast;
	final AudioItem item;
	
	 Podcast25968InfoCallback(Podcast25968 podcast, AudioItem item) {
		this.podcast=podcast;
		this.item=item;		
	}

		@Override
		public final void onInfoLoaded(TrackInfo trackinfo) {
            podcast.removeDialog(Podcast25968.DIALOG_GET_TRACK_INFO);
            podcast.trackInfoTask = null;
            podcast.trackInfoTitle = item.title;
            if (trackinfo != null) {
                podcast.trackInfoArtist = trackinfo.artist;
                podcast.trackInfoAlbum = trackinfo.album;
                podcast.trackInfoYear = trackinfo.year;
            } else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.pendingTrackItem = null;
            // Called only after the fields and the zeroed scroll offset are set.
            podcast.showDialog(Podcast25968.DIALOG_TRACK_INFO);
        }
	}
