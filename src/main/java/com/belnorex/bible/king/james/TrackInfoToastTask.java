package com.belnorex.bible.king.james;

import android.widget.Toast;

final class TrackInfoToastTask
		implements Runnable
{
	TrackInfoToastTask(Audio178000 instance)
	{
		this.audio = instance;
	}

	private final Audio178000	audio;

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows only a long toast instead of the track info dialog.
		this.audio.removeDialog(3);
		Toast.makeText(
				this.audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
