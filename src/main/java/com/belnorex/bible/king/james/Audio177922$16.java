package com.belnorex.bible.king.james;

final class Audio177922$16 implements MetadataLoader.ResultListener {
    final Audio177922 activity;
    final AudioItem item;

    Audio177922$16(Audio177922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 trackMetadata) {
        activity.onTrackInfoLoaded(item, trackMetadata);
    }

    @Override
    public final void onError(String badHtml, int responseCode) {
        // Only codes -3 and -1 keep the stream's uri on the activity; any other code is
        // ignored here.
        switch (responseCode) {
            case -3:
            case -1:
                activity.lastBadHtml = item.uri;
                break;
        }
    }
}
