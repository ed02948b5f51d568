/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio178005$19 implements Runnable
{
	final Audio178005 owner;

	Audio178005$19(Audio178005 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
