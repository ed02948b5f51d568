/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio178012$19
	implements Runnable
{
	final Audio178012 audio;

	Audio178012$19(Audio178012 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
