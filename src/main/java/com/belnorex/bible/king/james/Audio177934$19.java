/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

		final class Audio177934$19 implements Runnable
{
  final Audio177934 this$0;
  
  Audio177934$19(Audio177934 audio)
  {
    this.this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
