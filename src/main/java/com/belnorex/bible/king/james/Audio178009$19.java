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
    // No track-info dialog is shown on this path.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
