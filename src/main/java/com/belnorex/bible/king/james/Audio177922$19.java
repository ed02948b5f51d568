/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the context.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177922$19 implements Runnable {
    final Audio177922 activity;

    Audio177922$19(Audio177922 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog( 3);
        Toast.makeText( activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
