package com.belnorex.bible.king.james;

final class Audio177948$16 implements MetadataLoader.ResultListener {
  final Audio177948 owner;
  final AudioItem item;

  Audio177948$16(Audio177948 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 aTrackInfo) {
    this.owner.showTrackInfo(this.item, aTrackInfo);
  }

  @Override
  public final void onError(String aErrorMessage, int aErrorId) {
    // Only error ids -3 and -1 record the stream's uri. Any other id is ignored, and lastBadHtml
    // keeps its previous value.
    switch(aErrorId) {
      case -3: {
        this.owner.lastBadHtml = this.item.uri;
        break;
      } case -1: {
        this.owner.lastBadHtml = this.item.uri;
        break;
      }
    }
  }
}
