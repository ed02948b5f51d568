package com.belnorex.bible.king.james;

final class TrackInfoLoadListener implements MetadataLoader.ResultListener
{
    final com.belnorex.bible.king.james.Audio177945            activity;
    final AudioItem item;

    TrackInfoLoadListener(com.belnorex.bible.king.james.Audio177945 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String badHtml, int responseCode)
    {
        // Only codes -3 and -1 keep the returned HTML on the activity. Any other code is ignored
        // and nothing is shown.
        switch (responseCode)
        {
        case -3:
        case -1:
            activity.lastBadHtml = badHtml;
            break;
        }
    }
}
