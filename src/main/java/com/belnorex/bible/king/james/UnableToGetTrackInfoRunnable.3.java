package com.belnorex.bible.king.james;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
		implements Runnable
{
	final Audio179636 audio;


	UnableToGetTrackInfoRunnable(final Audio179636 audio)
	{
		super();

		this.audio = audio;
	}


	/**
	 * Closes dialog 3 and shows a long toast, without opening dialog 2.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio,
		               R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG)
				.show();
	}
}
