/*
 * Runnable that shows dialog 2 with only the current item's title and description, blanking
 * artist, album, year and shoutcast fields, and logs it as an AssetFileDescriptor error case.
 */
package com.belnorex.bible.king.james;

		final class Audio177934$18 implements Runnable
{
  final Audio177934 this$0;
  final AudioItem finalCurrentItem;
  
  Audio177934$18(Audio177934 audio, AudioItem audioItem)
  {
    this.this$0 = audio;this.finalCurrentItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before any track-info field changes.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.finalCurrentItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.finalCurrentItem.description;
    this.this$0.refreshTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
