/*
 * Removes owner dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177964$19 implements Runnable
{

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio177964 owner;

	Audio177964$19(Audio177964 owner)
	{
		this.owner = owner;
	}
}
