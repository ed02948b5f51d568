package com.belnorex.bible.king.james;

final class Audio178004$16 implements MetadataLoader.ResultListener
{
    final Audio178004 activity;

    final AudioItem item;

    Audio178004$16(Audio178004 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 trackMetadata) {
        activity.loadTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String invalidHtml, int code) {
        // Only error codes -3 and -1 keep the stream's uri on the activity. Other codes are
        // ignored.
        if(code == -3 || code == -1)
        {
            activity.lastInvalidHtml = item.uri;
        }
    }
}
