package com.belnorex.bible.king.james;

final class Audio177966$16
    implements MetadataLoader.ResultListener
{

    final Audio177966 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackMetadata2 tm)
    {
        this$0.showTrackInfo(val$item, tm);
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        // Only codes -3 and -1 store the stream's uri; for other codes lastBadHtml keeps its
        // previous value.
        if(errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = val$item.uri;
        }
    }

    Audio177966$16(Audio177966 audio177966, AudioItem audioitem)
    {
        this$0 = audio177966;
        val$item = audioitem;
    }
}
