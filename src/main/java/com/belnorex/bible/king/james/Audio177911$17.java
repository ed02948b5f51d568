/*
 * Metadata callback for one AudioItem that closes dialog 3, fills the Audio177911 info fields from
 * the item and the metadata, sets showingTrackInfo, opens dialog 2 and logs a Show Track Info
 * event.
 */
package com.belnorex.bible.king.james;

final class Audio177911$17 implements MetadataCallback {
  final Audio177911 this$0;
  final AudioItem val$item;

  Audio177911$17(Audio177911 audio, AudioItem item) {
    super();
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata trackInfo) {
    this.this$0.removeDialog(3);
    Audio177911.access$4900(this.this$0);
    Audio177911 audio = this.this$0;
    audio.infoTitle = this.val$item.title;
    // With null metadata, artist, album and year are set to empty strings rather than left
    // unchanged.
    if (trackInfo != null) {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoYear = trackInfo.year;
    } else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    // infoShoutcast is cleared whether or not metadata arrived.
    audio.infoShoutcast = "";
    audio.infoDescription = this.val$item.description;
    // access$4700 runs only after every info field has been filled.
    Audio177911.access$4700(audio);
    this.this$0.showingTrackInfo = true;
    Audio177911.access$5100(this.this$0);
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
