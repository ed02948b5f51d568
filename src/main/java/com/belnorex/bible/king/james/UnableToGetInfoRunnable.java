package com.belnorex.bible.king.james;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Audio177991 owner;

	UnableToGetInfoRunnable(Audio177991 owner) {

		this.owner = owner;
	}

	@Override

	public final void run() {

		owner.removeDialog(3); // track loading dialog

		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
