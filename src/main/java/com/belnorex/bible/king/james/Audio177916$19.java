/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177916$19 implements Runnable {
	final Audio177916 owner;

	Audio177916$19(Audio177916 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
