package com.belnorex.bible.king.james;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
final Audio178006 owner;

    UnableToGetInfoRunnable(Audio178006 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a toast; no track info dialog opens.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
