/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177995$19 implements Runnable {
    final Audio177995 activity;

    Audio177995$19(Audio177995 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {

        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
