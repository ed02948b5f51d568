package com.belnorex.bible.king.james;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio177972 outer;

    TrackInfoUnavailableRunnable(Audio177972 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast in place of the track info dialog.
        outer.removeDialog(3);
        Toast.makeText(
            outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
