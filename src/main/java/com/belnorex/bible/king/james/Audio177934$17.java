/*
 * Metadata callback that fills the owning Audio177934's track-info fields from the current item
 * and the received metadata, then shows dialog 2 and logs the event.
 */
package com.belnorex.bible.king.james;

		final class Audio177934$17 implements com.belnorex.bible.king.james.MetadataCallback
{
  final Audio177934 this$0;
  final AudioItem finalCurrentItem;
  
  Audio177934$17(Audio177934 audio, AudioItem audioItem)
  {
    this.this$0 = audio;this.finalCurrentItem = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.finalCurrentItem.title;
    // Null metadata leaves artist, album and year as empty strings, so the dialog still opens with
    // the item's own title and description.
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Shoutcast text is always blanked here, whatever the metadata holds.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.finalCurrentItem.description;
    this.this$0.refreshTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
