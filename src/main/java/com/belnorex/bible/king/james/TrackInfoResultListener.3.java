package com.belnorex.bible.king.james;

final class TrackInfoResultListener implements MetadataLoader.ResultListener {

    final AudioItem item;
    final Audio177940 audio;

    TrackInfoResultListener(Audio177940 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 metadata) {
        audio.handleTrackMetadata(item, metadata);
    }

    @Override
    public final void onStatus(String html, int statusCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
        if (statusCode == -3
                || statusCode == -1) {
            audio.lastBadHtml = html;
        }
    }

}
