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
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Podcast25965.access$4500(this.this$0);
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
		Podcast25965.access$4300(this.this$0);
		this.this$0.showingTrackInfo = true;
		Podcast25965.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}
}
