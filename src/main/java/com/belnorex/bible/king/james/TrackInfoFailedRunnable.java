package com.belnorex.bible.king.james;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio177979 activity;
	
	TrackInfoFailedRunnable(final Audio177979 activity)
	{
		this.activity = activity;
	}

	/**
	 * Only dismisses dialog 3 and shows a toast. No track info fields change and no dialog opens.
	 */
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
