/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177985$19 implements Runnable {
    final Audio177985 activity;

    Audio177985$19(final Audio177985 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
