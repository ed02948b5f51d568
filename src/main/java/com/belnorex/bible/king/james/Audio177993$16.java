package com.belnorex.bible.king.james;

final class Audio177993$16
  implements MetadataLoader.ResultListener
{
  final Audio177993 activity;
  final AudioItem item;

  Audio177993$16(Audio177993 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the stream's uri in lastBadHtml; other failures are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = this.item.uri;
  }
}
