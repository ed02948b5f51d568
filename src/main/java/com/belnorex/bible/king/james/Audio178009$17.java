/*
 * Fills Audio178009's track-info fields for one item from a TrackMetadata result, replacing dialog
 * 3 with dialog 2.
 */
package com.belnorex.bible.king.james;

final class Audio178009$17 implements MetadataCallback {
  final Audio178009 audio;
  final AudioItem item;
  
  Audio178009$17(Audio178009 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.audio.removeDialog(3);
    Audio178009.clearTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blanked and only the
    // item's title and description filled in.
    if (metadata != null) {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is always blank on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio178009.refreshTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    Audio178009.prepareTrackInfoDialog(this.audio);
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
