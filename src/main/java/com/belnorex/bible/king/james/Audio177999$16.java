package com.belnorex.bible.king.james;

/**
 * Passes fetched stream metadata to the outer activity for display.
 */
final class Audio177999$16 implements MetadataLoader.ResultListener {
    final Audio177999 outer;
    final AudioItem track;

    Audio177999$16(Audio177999 outer, AudioItem track) {
        super();

        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onResult(TrackMetadata2 trackMetadata) {
        outer.showTrackInfo(track, trackMetadata);
    }

    @Override
    public final void onError(String json, int returnCode) {
        // Only return codes -3 and -1 keep the stream's uri in lastBadHtml; any other code leaves
        // it unchanged.
        if (returnCode == -3) {
            outer.lastBadHtml = track.uri;
        } else if (returnCode == -1) {
            outer.lastBadHtml = track.uri;
        }
    }
}
