/*
 * Relays a metadata lookup for one AudioItem back to its Audio177997: a result goes to
 * showTrackInfo along with the item, and error codes -3 and -1 store the item's uri in
 * lastFailedHtml.
 */
package com.belnorex.bible.king.james;

final class Audio177997$16 implements MetadataLoader.ResultListener {
    final Audio177997 audio;
    final AudioItem item;

    Audio177997$16(Audio177997 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // ResultListener interface methods
    @Override
    public final void onResult(TrackMetadata2 trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String streamUrl, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                // Remember the stream that failed
                audio.lastFailedHtml = item.uri;
                break;
            // Any other response code leaves lastFailedHtml unchanged.
            default:
                break;
        }
    }
}
