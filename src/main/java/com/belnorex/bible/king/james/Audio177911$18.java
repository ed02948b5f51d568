/*
 * Runnable for one AudioItem that removes dialog 3 and shows dialog 2 with only the item's title
 * and description, blanking artist, album, year and shoutcast; the event it logs names the
 * AssetFileDescriptor error as its source.
 */
package com.belnorex.bible.king.james;

final class Audio177911$18 implements Runnable {
  final Audio177911 this$0;
  final AudioItem val$item;

  Audio177911$18(Audio177911 audio, AudioItem item) {
    super();
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio177911.access$4900(this.this$0);
    Audio177911.access$5100(this.this$0);
    Audio177911 audio = this.this$0;
    audio.infoTitle = this.val$item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = this.val$item.description;
    Audio177911.access$4700(audio);
    Audio177911 audio2 = this.this$0;
    audio2.showingTrackInfo = true;
    audio2.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
