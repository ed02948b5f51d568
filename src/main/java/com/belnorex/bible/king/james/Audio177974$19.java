package com.belnorex.bible.king.james;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio177974$19 implements Runnable {
	final Audio177974 this$0;

	Audio177974$19(Audio177974 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it is not left showing.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
