package com.belnorex.bible.king.james;

/**
 * Holds the item so the loaded info is shown for the track that was asked for.
 */
final class Audio177959$16 implements MetadataLoader.ResultListener {
    final Audio177959 activity;
    final AudioItem item;

    Audio177959$16(final Audio177959 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 keep the stream's uri. Other errors are dropped without a message.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = this.item.uri;
        }
    }
}
