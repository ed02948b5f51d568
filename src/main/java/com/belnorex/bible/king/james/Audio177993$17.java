/*
 * Fills the activity's track-info fields from a metadata result, taking the title and description
 * from the item, then refreshes the text, prepares and shows dialog 2 and records an analytics
 * event.
 */
package com.belnorex.bible.king.james;

final class Audio177993$17
  implements MetadataCallback
{
  final Audio177993 activity;
  final AudioItem item;

  Audio177993$17(Audio177993 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    Audio177993.endTrackInfoRequest(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog; artist, album and year are set to empty strings
    // instead.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared on this path whether or not metadata arrived.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio177993.updateTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    Audio177993.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
