package com.belnorex.bible.king.james;

/**
 * Metadata listener bound to one AudioItem, captured when the listener is created.
 */
final class Audio177975$16
  implements MetadataLoader.ResultListener
{
  final Audio177975 this$0;
  final AudioItem val$a;

  Audio177975$16(Audio177975 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$a = audioItem;
  }

  @Override
  public final void onResult(TrackMetadata2 metadata)
  {
    // Hands the result, with the captured item, back to the outer instance.
    this$0.showTrackInfo(val$a, metadata);
  }

  /**
   * Any other code leaves lastBadHtml unchanged and does nothing else.
   */
  @Override
  public final void onError(String html, int statusCode)
  {
    // Only for error codes -3 and -1 is the stream's uri kept
    if ((statusCode == -3) || (statusCode == -1))
    {
      this$0.lastBadHtml = val$a.uri;
    }
  }
}
