/*
 * Closes the "getting track info" dialog and shows a long toast saying track info could not be
 * retrieved.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177976$19 implements Runnable {
    final Audio177976 owner;

    Audio177976$19(Audio177976 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio177976.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
