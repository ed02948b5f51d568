package com.belnorex.bible.king.james;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not
 * be loaded.
 */
final class Audio178016$19 implements Runnable {

    Audio178016$19(
            com.belnorex.bible.king.james.Audio178016 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 before the message appears.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final com.belnorex.bible.king.james.Audio178016 outer;
}
