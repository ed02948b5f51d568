/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177977$19 implements Runnable {
    final Audio177977 this$0;

    Audio177977$19(Audio177977 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
