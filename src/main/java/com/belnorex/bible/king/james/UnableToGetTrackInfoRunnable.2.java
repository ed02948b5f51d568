package com.belnorex.bible.king.james;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio177940 audio;

    UnableToGetTrackInfoRunnable(Audio177940 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, and a long toast is shown instead of the track info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
