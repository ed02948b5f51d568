/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio619340$19 implements Runnable {
	Audio619340$19(Audio619340 activity){ owner = activity; } 
	final Audio619340 owner;
	
	@Override
	public final void run(){
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
