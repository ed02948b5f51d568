package com.belnorex.bible.king.james;

/**
 * Metadata listener bound to one AudioItem, captured when the listener is created.
 */
final class Audio177975$16
  implements MetadataLoader.ResultListener
{
  final Audio177975 this$0;
  final AudioItem val$a;

  Audio177975$16(Audio177975 paramAudio177975, AudioItem paramAudioItem)
  {
    this$0 = paramAudio177975;
    val$a = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata2 paramMetadata)
  {
    // Hands the result, with the captured item, back to the outer instance.
    this$0.showTrackInfo(val$a, paramMetadata);
  }

  /**
   * Any other code leaves lastBadHtml unchanged and does nothing else.
   */
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only for error codes -3 and -1 is the stream's uri kept
    if ((paramInt == -3) || (paramInt == -1))
    {
      this$0.lastBadHtml = val$a.uri;
    }
  }
}
