package com.belnorex.bible.king.james;

/**
 * Forwards track info from the stream task to the activity, remembering only some error messages.
 */
final class TrackInfoLoadCallback implements StreamMetadataTask.ResultListener {
    
    final Audio178007 audio;
    final AudioItem item;
    
    /**
     * Constructor.
     * 
     * @param audio the audio activity object with which this callback instance is associated
     * @param item the audio item for which track info loading is occurring
     */
    TrackInfoLoadCallback(Audio178007 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio178007.showTrackInfo(audio, item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Messages for other error codes are dropped, and lastErrorMessage keeps its previous
        // value.
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            // Remember the message for later display.
            audio.lastErrorMessage = message;
        }
    }
}
