/*
 * Runs on the failure path of a track-info request, filling the fields with only the item's title
 * and description and empty strings elsewhere, then showing dialog 2 and logging the error.
 */
package com.belnorex.bible.king.james;

final class Audio177993$18
  implements Runnable
{
  final Audio177993 activity;
  final AudioItem item;

  Audio177993$18(Audio177993 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio177993.endTrackInfoRequest(this.activity);
    Audio177993.prepareTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio177993.updateTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    // This label marks the failure path, unlike the MediaMetadata label used when metadata
    // arrives.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
