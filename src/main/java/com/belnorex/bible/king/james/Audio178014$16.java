package com.belnorex.bible.king.james;

/**
 * Only error codes -3 and -1 keep the stream's uri in lastBadHtml. Other errors are dropped.
 */
final class Audio178014$16 implements MetadataLoader.ResultListener {
    final AudioItem item;
    final Audio178014 activity;
    
    Audio178014$16(final Audio178014 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String byteString, final int n) {
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = this.item.uri;
        }
    }
    
    @Override
    public final void onResult(final TrackMetadata2 trackMetadata2) {
        this.activity.showTrackInfo(this.item, trackMetadata2);
    }
}
