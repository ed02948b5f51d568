package com.belnorex.bible.king.james;

import android.widget.Toast;

// reports that the track info could not be retrieved
final class Audio177998$19
implements Runnable {
	final /* synthetic */ Audio177998 activity;

Audio177998$19(Audio177998 activity) {
		super();
		this.activity = activity;
	}

	// Runnable

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay open after the failure.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
