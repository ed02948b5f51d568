package com.belnorex.bible.king.james;

final class Audio177927$16
implements MetadataLoader.ResultListener {
    final Audio177927 audio;
    final AudioItem item;

    Audio177927$16(Audio177927 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the stream's uri in lastBadHtml; all other codes are dropped.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = this.item.uri;
        }
    }
}
