package com.belnorex.bible.king.james;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, with a long toast, that track info failed.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

	Audio177935	owner;

	UnableToGetTrackInfoRunnable(Audio177935 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
