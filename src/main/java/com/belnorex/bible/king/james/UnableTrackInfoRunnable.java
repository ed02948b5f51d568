package com.belnorex.bible.king.james;

import android.widget.Toast;

/**
 * Unlike the other track-info callbacks, this shows no dialog, only a toast.
 */
final class UnableTrackInfoRunnable implements Runnable
{
    final Audio178002 owner;

    UnableTrackInfoRunnable(Audio178002 owner) 
    {
        this.owner = owner;
    }

    /**
     * Shows an error if track metadata cannot be loaded at all.
     */
    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
