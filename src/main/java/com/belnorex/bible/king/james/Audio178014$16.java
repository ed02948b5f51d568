package com.belnorex.bible.king.james;

/**
 * Only error codes -3 and -1 keep the stream's uri in lastBadHtml. Other errors are dropped.
 */
final class Audio178014$16 implements MetadataLoader.ResultListener {
    final AudioItem item;
    final Audio178014 holyBible178014;
    
    Audio178014$16(final Audio178014 audio178014, final AudioItem item) {
        this.holyBible178014 = audio178014;
        this.item = item;
    }
    
    @Override
    public final void onError(final String byteString, final int n) {
        if (n == -3 || n == -1) {
            this.holyBible178014.lastBadHtml = this.item.uri;
        }
    }
    
    @Override
    public final void onResult(final TrackMetadata2 trackMetadata2) {
        this.holyBible178014.showTrackInfo(this.item, trackMetadata2);
    }
}
