/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio178015$19 implements Runnable {
    final Audio178015 activity;

    Audio178015$19(Audio178015 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
