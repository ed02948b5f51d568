package com.belnorex.bible.king.james;

/**
 * Passes fetched metadata on to the activity's track info dialog.
 */
final class Audio177906$16 implements MetadataLoader.ResultListener {
    final Audio177906 activity;
    final AudioItem item;

    Audio177906$16(Audio177906 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 trackMetadata2) {
        this.activity.showTrackInfoDialog(this.item, trackMetadata2);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these error codes keep the stream's uri.
        if (code == -3 || code == -1) {
            // Each matching error overwrites the uri, so only the most recent one is kept. Other
            // codes drop it.
            this.activity.lastBadHtml = this.item.uri;
        }
    }
}
