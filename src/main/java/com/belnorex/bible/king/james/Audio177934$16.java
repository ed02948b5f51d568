package com.belnorex.bible.king.james;

		final class Audio177934$16 implements com.belnorex.bible.king.james.MetadataLoader.ResultListener
{
  final Audio177934 this$0;
  final AudioItem finalCurrentItem;
  
  Audio177934$16(Audio177934 audio, AudioItem audioItem)
  {
    this.this$0 = audio;this.finalCurrentItem = audioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata2 trackMetadata2)
  {
    this.this$0.showTrackInfo(this.finalCurrentItem, trackMetadata2);
  }
  
  @Override
  public final void onError(String string, int errorCode)
  {
    // Only error codes -3 and -1 keep the stream's uri in lastBadHtml; other errors are ignored
    // here.
    if (errorCode == -3 || errorCode == -1) {
      this.this$0.lastBadHtml = this.finalCurrentItem.uri;
    }
  }
}
