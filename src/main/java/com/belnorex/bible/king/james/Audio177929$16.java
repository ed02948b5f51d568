package com.belnorex.bible.king.james;

final class Audio177929$16
  implements MetadataLoader.ResultListener
{
  final Audio177929 this$0;
  final AudioItem val$item;
  
  Audio177929$16(Audio177929 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata2 metadata)
  {
    this$0.showTrackInfo(this.val$item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // The stream's uri is kept only for error codes -3 and -1. Other codes are ignored, and no
    // track info is shown for them.
    if ((errorCode == -3) || (errorCode == -1)) {
      this$0.lastBadHtml = this.val$item.uri;
    }
  }
}
