/*
 * Runnable that closes the owner's progress dialog and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio178013ToastRunnable implements Runnable {

    final Audio178013 owner;

    Audio178013ToastRunnable(Audio178013 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // close the progress dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
