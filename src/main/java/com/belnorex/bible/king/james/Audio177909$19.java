/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177909$19 implements Runnable {

	final Audio177909 this$0;

	Audio177909$19(Audio177909 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
