package com.belnorex.bible.king.james;

/**
 * Passes one item's metadata result back to the owning screen.
 */
final class Audio177933$16
implements MetadataLoader.ResultListener
{
    final Audio177933 owner;
    final AudioItem item;

    Audio177933$16(Audio177933 audio177933, AudioItem item)
    {
        this.owner = audio177933;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata)
    {
        Audio177933.access$3100(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode)
    {
        // Only error codes -3 and -1 keep the stream's uri as mLastBadHtml; other errors are
        // ignored.
        if ((statusCode == -3) || (statusCode == -1)) {
            this.owner.mLastBadHtml = this.item.uri;
        }
    }
}
