/*
 * Runnable that dismisses dialog 3 and shows dialog 2 holding only the item's title and
 * description, with every other track info field empty. It logs the event under the
 * AssetFileDescriptor error label.
 */
package com.belnorex.bible.king.james;

final class Audio167132$18
  implements Runnable {
  final Audio167132 audio;
  final AudioItem item;

  Audio167132$18(final Audio167132 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio167132.clearTrackInfo(audio);
    Audio167132.prepareTrackInfoDialog(audio);
    audio.trackInfoTitle =
      this.item.title;
    audio.trackInfoArtist =
    audio.trackInfoAlbum =
    audio.trackInfoYear =
    audio.trackInfoShoutcast =
      "";
    audio.trackInfoDescription =
      this.item.description;
    Audio167132.refreshTrackInfo(audio);
    audio.showingTrackInfo =
      true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
  }
}
