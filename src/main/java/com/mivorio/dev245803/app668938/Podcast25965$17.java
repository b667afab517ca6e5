package com.mivorio.dev245803.app668938;

/**
 * Shows the same info dialog using only the item's title and description, with tag fields left
 * empty.
 */
final class Podcast25965$17 implements Runnable
{
	final /* synthetic */ Podcast25965 this$0;
	final /* synthetic */ AudioItem val$a;

	Podcast25965$17(Podcast25965 podcast, AudioItem item)
	{
		this.this$0 = podcast;
		this.val$a = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
