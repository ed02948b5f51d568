package com.belnorex.bible.king.james;

final class Audio177976$16 implements MetadataLoader.ResultListener {
    final Audio177976 owner;
    final AudioItem item;

    Audio177976$16(Audio177976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        Audio177976.showTrackInfo(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 store the stream's uri in lastBadHtml. Any other code
        // leaves the earlier value in place.
        if (responseCode == -3 || responseCode == -1) {
            this.owner.lastBadHtml = this.item.uri;
        }
    }
}
