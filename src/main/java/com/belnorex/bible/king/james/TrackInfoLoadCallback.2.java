package com.belnorex.bible.king.james;

import com.belnorex.bible.king.james.TrackMetadataLoader.ResultListener;

/**
 * Passes fetched track metadata on to the track info dialog.
 */
final class TrackInfoLoadCallback implements ResultListener {
    final Audio177986 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio177986 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 trackMetadata2) {
        this.audio.showTrackInfoDialog(this.item, trackMetadata2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text as lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1) {
            this.audio.lastBadHtml = s;
        }
    }
}
