package com.belnorex.bible.king.james;

final class TrackInfoResultListener implements MetadataLoader.ResultListener {
    final Audio178006 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio178006 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        this.owner.displayTrackMetadata2(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int code) {
        // Only codes -3 and -1 keep the HTML; all other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            this.owner.lastBadHtml = badHtml;
        }
    }
}
