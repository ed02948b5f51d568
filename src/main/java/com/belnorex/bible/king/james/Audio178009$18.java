/*
 * Shows the track-info dialog for one item with only its title and description, clearing artist,
 * album, year and shoutcast.
 */
package com.belnorex.bible.king.james;

final class Audio178009$18
  implements Runnable
{
  final Audio178009 audio;
  final AudioItem item;
  
  Audio178009$18(Audio178009 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Audio178009.clearTrackInfo(this.audio);
    // Here the dialog is prepared before the fields are set, whereas the metadata callback
    // prepares it after refreshTrackInfo.
    Audio178009.prepareTrackInfoDialog(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio178009.refreshTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
