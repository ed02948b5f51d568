/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info string.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177981$19 implements Runnable {

    final Audio177981 audio;

    Audio177981$19(Audio177981 audio177981)
    {
        audio = audio177981;
    }

   @Override
   public final void run()
   {
      audio.removeDialog( 3 );
      Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
   }
}
