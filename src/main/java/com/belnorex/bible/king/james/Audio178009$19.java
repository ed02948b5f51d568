package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio178009$19
  implements Runnable
{
  final Audio178009 audio;
  
  Audio178009$19(Audio178009 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. No track-info dialog is shown on this path.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
