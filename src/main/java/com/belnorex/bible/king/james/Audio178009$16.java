/*
 * Passes one item's metadata lookup back to Audio178009: a result shows its track info, and an
 * error may record the item's uri.
 */
package com.belnorex.bible.king.james;

final class Audio178009$16
  implements MetadataLoader.ResultListener
{
  final Audio178009 audio;
  final AudioItem item;
  
  Audio178009$16(Audio178009 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata2 metadata) {
    this.audio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Only codes -3 and -1 keep the stream's uri. Other errors leave lastHtmlFailed unchanged.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.audio.lastHtmlFailed = this.item.uri;
    }
  }
}
