package com.belnorex.bible.king.james;

/**
 * Shows the loaded track info; remembers the response text of certain failed
 * loads.
 */
final class Audio178016$16 implements MetadataLoader.ResultListener {

    Audio178016$16(
            com.belnorex.bible.king.james.Audio178016 activity, com.belnorex.bible.king.james.AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(com.belnorex.bible.king.james.TrackMetadata2 trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the stream's uri in lastBadHtml. All other errors are
        // ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = item.uri;
    }

    final com.belnorex.bible.king.james.Audio178016 outer;
    final com.belnorex.bible.king.james.AudioItem item;
}
