package com.mivorio.dev245803.app668938;

/** Forwards the loaded stream of an audio item to the podcast screen and keeps error text. */
final class Podcast25968StreamLoadListener implements Loader.LoadListener {
	final Podcast25968 podcast;
	final AudioItem item;
	
	 Podcast25968StreamLoadListener(Podcast25968 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item=item;
	}

		/**
		 * Only codes -3 and -1 record the text in lastBadHtml; all other codes are ignored.
		 */
		@Override
		public final void onStatus(String url, int code) {
            switch (code) {
            	case -3 :
            	case -1 :
            		podcast.lastBadHtml = url;
            		return;
            }
        }

		@Override
		public final void onResult(StreamInfo streaminfo) {
            podcast.showTrackInfo(item, streaminfo);
        }
	}
