/*
 * Listener for one AudioItem: a metadata result is passed with that item to access$3100 on the
 * Audio177911 instance, and some errors store the item's uri in its lastBadHtml.
 */
package com.belnorex.bible.king.james;

final class Audio177911$16 implements MetadataLoader.ResultListener {
  final Audio177911 this$0;
  final AudioItem val$item;

  Audio177911$16(Audio177911 audio, AudioItem item) {
    super();
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata2 trackInfo) {
    Audio177911.access$3100(this.this$0, this.val$item, trackInfo);
  }
  
  @Override
  public final void onError(String errorDescription, int errorCode) {
    // Only error codes -3 and -1 record the stream's uri. Every other code is ignored.
    if (errorCode != -3) {
      if (errorCode != -1) {
        return;
      }
    }
    this.this$0.lastBadHtml = this.val$item.uri;
  }
}
