/*
 * Passes the result of one item's metadata lookup to its activity: on success it shows the track
 * info, and on statuses -3 or -1 it records the item's uri in the activity.
 */
package com.belnorex.bible.king.james;

final class Audio177985$16 implements MetadataLoader.ResultListener {

    final Audio177985 activity;
    final AudioItem item;

    Audio177985$16(final Audio177985 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String html, final int status) {
        // Only statuses -3 and -1 keep the stream's uri. Other errors are ignored.
        if (status == -3 || status == -1) {
            this.activity.lastBadHtml = this.item.uri;
        }
    }
}
