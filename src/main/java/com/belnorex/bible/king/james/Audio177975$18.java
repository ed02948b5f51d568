/*
 * Fallback that dismisses dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving every other track field blank.
 */
package com.belnorex.bible.king.james;

final class Audio177975$18
  implements Runnable
{
  final Audio177975 this$0;
  final AudioItem val$a;

  Audio177975$18(Audio177975 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$a = audioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio177975.clearTrackInfo(this$0);
    // Unlike the metadata path, this prepares the dialog before the fields are filled.
    Audio177975.prepareTrackInfoDialog(this$0);
    this$0.infoTitle = val$a.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoShoutcast = "";
    this$0.infoDescription = val$a.description;
    Audio177975.refreshTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
