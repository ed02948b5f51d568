package com.belnorex.bible.king.james;

/**
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast blanked.
 */
final class Audio177948$18 implements Runnable {
  final Audio177948 owner;
  final AudioItem item;

  Audio177948$18(Audio177948 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.cancelStopSleepTimer();
    
    // Here the button refresh comes before showingTrackInfo is set to true, the reverse of the
    // order in Audio177948$17.
    this.owner.refreshMoreTrackInfoButton();
    
    this.owner.trackInfoTitle =
      this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription =
      this.item.description;
    
    this.owner.refreshTrackInfo();
    
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    
    Analytics.trackEvent("Audio",
      "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
