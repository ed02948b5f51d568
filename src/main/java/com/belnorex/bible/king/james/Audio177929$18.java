/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields after removing dialog 3. Unlike the metadata callback, it calls
 * prepareTrackInfoDialog before the fields are assigned, and it logs the event under an
 * AssetFileDescriptor error label.
 */
package com.belnorex.bible.king.james;

final class Audio177929$18
  implements Runnable
{
  final Audio177929 this$0;
  final AudioItem val$item;
  
  Audio177929$18(Audio177929 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.infoTitle = this.val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoShoutcast = "";
    this$0.infoDescription = this.val$item.description;
    this$0.refreshTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
