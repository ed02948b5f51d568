package com.belnorex.bible.king.james;

final class Audio177904$16
  implements MetadataLoader.ResultListener {
  final Audio177904 audio;
  final AudioItem item;

  Audio177904$16(final Audio177904 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackMetadata2 t) {
    this.audio.showTrackInfo(this.item, t);
  }

  /**
   * Only statuses -3 and -1 keep the stream's uri. All other load errors are dropped silently.
   */
  @Override
  public final void onError(final String html, final int statusCode) {
    if ((statusCode == -3) ||
        (statusCode == -1))
      this.audio.lastBadHtml = this.item.uri;
  }
}
