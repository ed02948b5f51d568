/*
 * Result listener bound to one Audio177977 and one AudioItem. A metadata result is passed to
 * showTrackInfo together with that item.
 */
package com.belnorex.bible.king.james;

final class Audio177977$16 implements MetadataLoader.ResultListener {
    final Audio177977 this$0;
    final AudioItem val$item;

    Audio177977$16(Audio177977 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    /**
     * Passes the same item captured at construction, not whichever item is current when the result
     * arrives.
     */
    @Override
    public final void onResult(TrackMetadata2 trackMetadata2) {
        this$0.showTrackInfo(val$item, trackMetadata2);
    }

    @Override
    public final void onError(String html, int errcode) {
        // Only error codes -3 and -1 keep the stream's uri. Other codes are ignored.
        if (errcode == -3 || errcode == -1) {
            this$0.lastBadHtml = val$item.uri;
        }
    }
}
