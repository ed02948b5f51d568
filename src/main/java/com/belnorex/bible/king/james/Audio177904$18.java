/*
 * Runnable that dismisses dialog 3 and shows dialog 2 holding only the item's title and
 * description, with artist, album, year and shoutcast left empty. The dialog is prepared before
 * the fields are filled, and the event is logged under the AssetFileDescriptor error label.
 */
package com.belnorex.bible.king.james;

final class Audio177904$18
  implements Runnable {
  final Audio177904 audio;
  final AudioItem item;

  Audio177904$18(final Audio177904 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Audio177904.clearTrackInfo(this.audio);
    Audio177904.prepareTrackInfoDialog(this.audio);
    this.audio.trackInfoTitle =
      this.item.title;
    this.audio.trackInfoArtist =
    this.audio.trackInfoAlbum =
    this.audio.trackInfoYear =
    this.audio.trackInfoShoutcast =
      "";
    this.audio.trackInfoDescription =
      this.item.description;
    Audio177904.refreshTrackInfo(this.audio);
    this.audio.showingTrackInfo =
      true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
  }
}
