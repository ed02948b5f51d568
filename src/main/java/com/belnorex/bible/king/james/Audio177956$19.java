/*
 * Removes dialog 3 and shows a long toast on the owning activity saying the track info could not
 * be fetched.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177956$19 implements Runnable {

	Audio177956$19(final Audio177956 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio177956 outer;
}
