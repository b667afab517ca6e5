package com.mivorio.dev245803.app668938;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    
    final Podcast25971 podcast;
    
    TrackInfoErrorRunnable(Podcast25971 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
