/*
 * Callback that fills the activity's track-info fields from the captured AudioItem and the
 * returned metadata. It then dismisses dialog 3, shows dialog 2 and logs the event.
 */
package com.belnorex.bible.king.james;

final class Audio177975$17
  implements MetadataCallback
{
  final Audio177975 this$0;
  final AudioItem val$a;

  Audio177975$17(Audio177975 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$a = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata)
  {
    this$0.removeDialog(3);
    Audio177975.clearTrackInfo(this$0);
    this$0.infoTitle = val$a.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackMetadata != null)
    {
      this$0.infoArtist = trackMetadata.artist;
      this$0.infoAlbum = trackMetadata.album;
      this$0.infoYear = trackMetadata.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    // This path always leaves the Shoutcast field blank.
    this$0.infoShoutcast = "";
    this$0.infoDescription = val$a.description;
    Audio177975.refreshTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    Audio177975.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
