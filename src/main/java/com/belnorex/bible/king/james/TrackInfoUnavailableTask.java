package com.belnorex.bible.king.james;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {
	final Audio177937 owner;

    TrackInfoUnavailableTask(Audio177937 owner) {
	    this.owner = owner;
	}

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
