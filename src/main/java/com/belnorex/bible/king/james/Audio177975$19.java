/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177975$19
  implements Runnable
{
  final Audio177975 this$0;

  Audio177975$19(Audio177975 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
