package com.belnorex.bible.king.james;

import android.widget.Toast;

// reports that the track info could not be retrieved
final class Audio177998$19
implements Runnable {
	final /* synthetic */ Audio177998 this$0;

Audio177998$19(Audio177998 audio177998) {
		super();
		this.this$0 = audio177998;
	}

	// Runnable

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay open after the failure.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
