package com.mivorio.dev245803.app668938;

/**
 * Fills the track-info fields and shows dialog 2 in place of dialog 3.
 */
final class Podcast25965$16 implements InfoCallback
{
	final /* synthetic */ Podcast25965 this$0;
	final /* synthetic */ AudioItem val$a;

	Podcast25965$16(Podcast25965 podcast, AudioItem item)
	{
		this.this$0 = podcast;
		this.val$a = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		// Title and description always come from the audio item, not from the tag data.
		this.this$0.trackInfoTitle = val$a.title;
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Empty strings keep the dialog fields non-null when no tag data came back.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
