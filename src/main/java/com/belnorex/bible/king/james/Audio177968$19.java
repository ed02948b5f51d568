/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text in place of any
 * track details.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177968$19 implements Runnable {
    final Audio177968 this$0;

    Audio177968$19(Audio177968 playlistActivity) {
        this.this$0 = playlistActivity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
