/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string when track info
 * cannot be shown at all.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio178014$19 implements Runnable {
    final Audio178014 activity;
    
    Audio178014$19(final Audio178014 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
