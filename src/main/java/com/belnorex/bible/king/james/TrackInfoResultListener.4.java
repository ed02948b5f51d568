package com.belnorex.bible.king.james;

final class TrackInfoResultListener implements MetadataLoader.ResultListener {
    final Audio177972 outer;
    final AudioItem item;

    TrackInfoResultListener(Audio177972 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        Audio177972.access$3100(outer, item, metadata);
    }

    @Override
    public final void onError(String message, int errorMessage) {
        // Only codes -3 and -1 record the message as the last error text. Every other code is
        // ignored.
        if (errorMessage == -3 ||
            errorMessage == -1) {
            outer.lastErrorText = message;
        }
    }
}
