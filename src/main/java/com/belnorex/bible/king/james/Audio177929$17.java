/*
 * Callback that fills the owning screen's track-info fields from the item and the received
 * metadata, then removes dialog 3, shows dialog 2 and logs an analytics event. A null metadata
 * result still shows the dialog, with artist, album and year blanked.
 */
package com.belnorex.bible.king.james;

final class Audio177929$17
  implements MetadataCallback
{
  final Audio177929 this$0;
  final AudioItem val$item;
  
  Audio177929$17(Audio177929 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.infoTitle = this.val$item.title;
    if (metadata != null)
    {
      this$0.infoArtist = metadata.artist;
      this$0.infoAlbum = metadata.album;
      this$0.infoYear = metadata.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    // Shoutcast info is always cleared on this path, since only item fields and media metadata are
    // used.
    this$0.infoShoutcast = "";
    this$0.infoDescription = this.val$item.description;
    this$0.refreshTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
