package com.belnorex.bible.king.james;

/**
 * Callback for the stream metadata task of a track.
 */
final class TrackInfoLoadCallback implements StreamMetadataTask.ResultListener 
{
    /**
     * The owner's fields are written directly, not through accessors.
     */
    final Audio178002 owner;
    final AudioItem track;

    TrackInfoLoadCallback(Audio178002 owner, AudioItem track) 
    {
        this.owner = owner;
        this.track = track;
    }
    
    /**
     * Called when the track metadata have been loaded.
     */
    @Override
    public final void onResult(TrackMetadata2 metadata) 
    {
        owner.showTrackInfo(track, metadata);
    }
    
    /**
     * Called when the loading task had a problem.
     */
    @Override
    public final void onError(String str, int error) 
    {
        // Only these two codes keep the raw string in lastBadHtml. Every other error is dropped
        // and nothing is shown.
        if (error == -3 || error == -1)
        {
            owner.lastBadHtml = str;
        }
    }
}
