package com.belnorex.bible.king.james;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows only a toast. Dialog 2 is not shown.
 */
final class TrackInfoToastRunnable implements Runnable {

	TrackInfoToastRunnable(Audio178003 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	private final Audio178003 outer;
	
}
