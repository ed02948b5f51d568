package com.belnorex.bible.king.james;

/**
 * Forwards metadata loader results for one track to its owner.
 */
final class Audio178013LoadCallback implements MetadataLoader.ResultListener {

    final Audio178013 owner;
    final AudioItem track;

    Audio178013LoadCallback(Audio178013 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata2 meta) {
        owner.showTrackInfo(track, meta);
    }

    @Override
    public final void onError(final String error, final int errorCode) {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Other codes are dropped.
        if (errorCode == -3 ||
            errorCode == -1) {
            owner.lastBadHtml = error;
        }
    }

}
