package com.belnorex.bible.king.james;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable
implements Runnable {
	final Audio177992 outer;

	TrackInfoUnavailableRunnable(Audio177992 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; no info dialog follows.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
