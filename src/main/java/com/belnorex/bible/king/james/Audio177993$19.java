/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast, opening no
 * track-info dialog.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177993$19
  implements Runnable
{
  final Audio177993 activity;

  Audio177993$19(Audio177993 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
