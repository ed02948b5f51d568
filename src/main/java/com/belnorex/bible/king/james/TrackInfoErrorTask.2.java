package com.belnorex.bible.king.james;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio177986 audio;

    TrackInfoErrorTask(Audio177986 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the message is shown.
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
