/*
 * Runnable that dismisses dialog 3 on the podcast activity and shows a long toast saying track
 * information could not be obtained.
 */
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
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
