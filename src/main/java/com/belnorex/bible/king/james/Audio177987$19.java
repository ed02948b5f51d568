/*
 * Closes dialog 3 and shows a long toast saying that track info is unavailable; no track-info
 * dialog is opened.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177987$19 implements Runnable
{
 @Override
 public void run() 
 {
  // progress dialog
  audio.removeDialog(3);
  Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }

 Audio177987$19(Audio177987 audio)
 {
  this.audio = audio;
 }
 
 private final Audio177987 audio;
}
