package com.belnorex.bible.king.james;

/**
 * Passes metadata loaded for one item on to the activity.
 */
final class Audio177995$16 implements MetadataLoader.ResultListener {
    final Audio177995 activity;

    final AudioItem item;

    Audio177995$16(Audio177995 audio, AudioItem aItem) {
        this.activity = audio;
        this.item = aItem;
    }

    @Override
    public final void onResult(final TrackMetadata2 metadata) {

        // Display the metadata.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Keep the stream's address for these two error codes.
        if (error == -3 || error == -1) {
            // Any other error code is dropped, leaving the earlier address in lastBadHtml.
            activity.lastBadHtml = item.uri;
        }
    }
}
