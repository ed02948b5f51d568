package com.belnorex.bible.king.james;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast instead of the track info.
 */
final class TrackInfoUnavailableRunnable implements Runnable
{
	final private Audio177953 outer ;

	TrackInfoUnavailableRunnable( Audio177953 outer )
	{
		this.outer = outer ;
	}


	@Override
	public void run()
	{
		final Audio177953 audio = this.outer ;
		audio.removeDialog( 3 ) ;
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show() ;
	}
}
