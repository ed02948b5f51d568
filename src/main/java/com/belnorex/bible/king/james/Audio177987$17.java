/*
 * Fills the activity's track-info fields from media metadata and then shows dialog 2. It removes
 * dialog 3 and clears the fields, takes title and description from the item, and takes artist,
 * album and year from the metadata. It then refreshes the views, prepares the dialog and logs an
 * analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177987$17 implements MetadataCallback
{
 @Override
 public void onMetadata(TrackMetadata metadata) 
 {
  // progress dialog
  audio.removeDialog(3);

  Audio177987.clearTrackInfo(audio);

  audio.trackInfoTitle = item.title;
  
  if(null != metadata)
  {
   audio.trackInfoArtist = metadata.artist;
   audio.trackInfoAlbum = metadata.album;
   audio.trackInfoYear = metadata.year;
  }
  else
  {
   // When metadata is null, one chained assignment blanks artist, album and year, so the dialog
   // shows only the title and description.
   audio.trackInfoArtist = 
   audio.trackInfoAlbum = 
   audio.trackInfoYear = "";
  }
  
  audio.trackInfoShoutcast = "";
  audio.trackInfoDescription = item.description;
  Audio177987.updateTrackInfoViews(audio);
  audio.showingTrackInfo = true;
  Audio177987.prepareTrackInfoDialog(audio);
  // track info dialog
  audio.showDialog(2);
  Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
 }

 Audio177987$17(Audio177987 audio, AudioItem item)
 {
  this.audio = audio;
  this.item = item;
 }
 
 private final Audio177987 audio;
 private final AudioItem item;
}
