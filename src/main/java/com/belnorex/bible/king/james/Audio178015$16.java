/*
 * Metadata-loader callback bound to one audio item. A result is passed straight to the activity's
 * track-info display. An error may record the item's uri in the activity's lastBadHtml, depending
 * on the error type.
 */
package com.belnorex.bible.king.james;

final class Audio178015$16 implements MetadataLoader.ResultListener {
    final Audio178015 activity;
    final AudioItem item;

    Audio178015$16(Audio178015 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
            // Only error types -3 and -1 keep the stream's uri; all other errors are dropped.
            if (errorType == -3 || errorType == -1)
            { this.activity.lastBadHtml = this.item.uri; }
    }
}
