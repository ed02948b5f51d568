/*
 * Runnable that removes dialog 3 from the given Audio177927 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177927$19
implements Runnable {
    final Audio177927 audio;

    Audio177927$19(Audio177927 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
