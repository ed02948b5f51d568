/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177997$19 implements Runnable {
    final Audio177997 audio;

    Audio177997$19(Audio177997 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
