package com.belnorex.bible.king.james;

import android.widget.Toast;

/**
 * Gives up on track info: dismisses the pending dialog and shows a toast. It must run on the UI
 * thread.
 */
final class TrackInfoFailureRunnable implements Runnable
{
   TrackInfoFailureRunnable(Audio178011 activity)
   {
      outer = activity;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio178011 outer;
} // class TrackInfoFailureRunnable
