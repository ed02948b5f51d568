package com.belnorex.bible.king.james;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that track info could not be obtained, using the owner
 * as Context.
 */
final class Audio177948$19 implements Runnable {
  final Audio177948 owner;

  Audio177948$19(Audio177948 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, 
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
