/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177908$19 implements Runnable {
	final Audio177908 audio177908;

	Audio177908$19(Audio177908 audio177908) {
		this.audio177908 = audio177908;
	}

	@Override
	public final void run() {
		audio177908.removeDialog(3);
		Toast.makeText(audio177908, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
