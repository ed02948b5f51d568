package com.belnorex.bible.king.james;

/**
 * Bound to one item, this callback passes results back to the owning Audio177982 together with
 * that item.
 */
final class Audio177982$16 implements MetadataLoader.ResultListener {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audio177982 this$0;

    Audio177982$16(Audio177982 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onResult(TrackMetadata2 info) {
        this.this$0.showTrackInfo(this.val$a, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // keep the stream's uri only for these two error codes
        if (statusCode == -3 || statusCode == -1) {
            // Other codes leave lastBad7Html unchanged, so it may still hold the uri of an earlier
            // failure.
            this.this$0.lastBad7Html = this.val$a.uri;
        }
    }
}
