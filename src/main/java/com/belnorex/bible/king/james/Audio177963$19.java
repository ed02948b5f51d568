/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177963$19 implements Runnable {

    final Audio177963 audio;

    Audio177963$19(final Audio177963 owner) {
        audio = owner;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
