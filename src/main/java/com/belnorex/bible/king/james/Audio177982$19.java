/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, without opening
 * any dialog.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177982$19 implements Runnable {
    final /* synthetic */ Audio177982 this$0;

    Audio177982$19(Audio177982 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
