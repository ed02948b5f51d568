package com.belnorex.bible.king.james;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	TrackInfoErrorToast( final Audio177978 owner )
	{
		this.owner = owner;

	}

	@Override
	public void run()
	{
		// Closes dialog 3 and shows a toast in place of the track info dialog.
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
	final Audio177978 owner;
}
