/*
 * Handles the metadata lookup for one AudioItem: a result goes to Audio177968.applyTrackInfo, and
 * an error with status -3 or -1 stores the item's uri in lastBadHtml.
 */
package com.belnorex.bible.king.james;

final class Audio177968$16 implements MetadataLoader.ResultListener {
    final Audio177968 this$0;
    final AudioItem val$audioItem;

    Audio177968$16(Audio177968 playlistActivity, AudioItem audioItem) {
        this.this$0 = playlistActivity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 trackInfo) {
        Audio177968.applyTrackInfo(this.this$0, this.val$audioItem, trackInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the stream's uri; other codes are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = this.val$audioItem.uri;
        }
    }
}
