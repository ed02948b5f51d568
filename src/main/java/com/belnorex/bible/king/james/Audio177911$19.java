/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177911$19 implements Runnable {
  final Audio177911 this$0;

  Audio177911$19(Audio177911 audio) {
    super();
    this.this$0 = audio;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
