/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * Audio177990 instance as the context.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177990$19 implements Runnable {
	
	final Audio177990 this$0;
	
	Audio177990$19(Audio177990 audio177990)
	{
		super();
		this$0 = audio177990;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		        .show();
	}
}
