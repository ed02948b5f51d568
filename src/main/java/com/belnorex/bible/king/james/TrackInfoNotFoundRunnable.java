package com.belnorex.bible.king.james;

final class TrackInfoNotFoundRunnable implements Runnable
{
    final Audio177945            activity;

    TrackInfoNotFoundRunnable(com.belnorex.bible.king.james.Audio177945 activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        // Only closes dialog 3 and shows a toast. The track-info fields and showingTrackInfo are
        // left unchanged.
        activity.removeDialog(3);
        
        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
