/*
 * Handles metadata for one audio item by removing dialog 3, cancelling the owner's stop-sleep
 * timer and filling the owner's track-info fields from the item and the metadata. It then
 * refreshes them and shows dialog 2.
 */
package com.belnorex.bible.king.james;

final class Audio177948$17 implements MetadataCallback {
  final Audio177948 owner;
  final AudioItem item;

  Audio177948$17(Audio177948 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.owner.removeDialog(3);
    this.owner.cancelStopSleepTimer();
    
    this.owner.trackInfoTitle =
      this.item.title;

    if (metadata != null) {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription =
      this.item.description;
    
    this.owner.refreshTrackInfo();
    
    this.owner.showingTrackInfo = true;
    this.owner.refreshMoreTrackInfoButton();
    this.owner.showDialog(2);

    Analytics.trackEvent("Audio",
      "Show Track Info", "MediaMetadata");
  }
}
