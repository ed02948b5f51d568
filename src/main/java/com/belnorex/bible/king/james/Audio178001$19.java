/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio178001$19 implements Runnable {
	final Audio178001 activity;

	Audio178001$19(Audio178001 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
