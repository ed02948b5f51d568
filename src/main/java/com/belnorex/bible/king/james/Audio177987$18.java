package com.belnorex.bible.king.james;

final class Audio177987$18 implements Runnable
{
 /**
  * Fallback track info that shows only the title and description of the item.
  */
 @Override
 public void run() 
   {
   // progress dialog
   audio.removeDialog(3);
   Audio177987.clearTrackInfo(audio);
   Audio177987.prepareTrackInfoDialog(audio);
   audio.trackInfoTitle = item.title; 
   // Every field except title and description is blanked, so nothing from a previously shown track
   // remains.
   audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
   audio.trackInfoDescription = item.description;      
   Audio177987.updateTrackInfoViews(audio);
   audio.showingTrackInfo = true;
   // track info dialog
   audio.showDialog(2);
   // This label marks the fallback path in analytics.
   Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

 Audio177987$18(Audio177987 audio, AudioItem item)
 {
  this.audio = audio;
  this.item = item;
 }
 
 private final Audio177987 audio;
 private final AudioItem item;
}
