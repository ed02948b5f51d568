/*
 * Receives a track's metadata and shows it. It dismisses dialog 3 and resets the activity's track
 * info fields. It then fills title and description from the item, and artist, album and year from
 * the metadata, using empty strings when the metadata is null. Finally it shows dialog 2 and logs
 * an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio167132$17
  implements MetadataCallback {
  final Audio167132 audio;
  final AudioItem item;

  Audio167132$17(final Audio167132 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata md) {
    audio.removeDialog(3);
    Audio167132.clearTrackInfo(audio);
    audio.trackInfoTitle = item.title;
    if (md != null) {
      audio.trackInfoArtist =
        md.artist;
      audio.trackInfoAlbum =
        md.album;
      audio.trackInfoYear =
        md.year;
    } else {
      audio.trackInfoArtist =
      audio.trackInfoAlbum =
      audio.trackInfoYear =
        "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio167132.refreshTrackInfo(audio);
    audio.showingTrackInfo = true;
    Audio167132.prepareTrackInfoDialog(audio);
    audio.showDialog(2);
    Analytics.trackEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
  }
}
