/*
 * Runnable that dismisses dialog 3, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177904$19
  implements Runnable {
  final Audio177904 audio;

  Audio177904$19(final Audio177904 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
