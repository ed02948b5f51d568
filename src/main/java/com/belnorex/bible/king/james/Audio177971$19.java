/*
 * Handles a failed track info request: closes the please-wait dialog and shows a long toast saying
 * the track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177971$19 implements Runnable {
	final Audio177971 audio;

	Audio177971$19(final Audio177971 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the "please wait" dialog
		audio.removeDialog(3);
		Toast.makeText(audio, com.belnorex.bible.king.james.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
