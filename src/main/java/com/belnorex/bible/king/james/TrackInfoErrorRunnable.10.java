package com.belnorex.bible.king.james;

/**
 * Shows the track-info dialog with only the item's title and description when metadata could not
 * be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
    
    final Audio178007 audio;
    final AudioItem item;
    
    /**
     * Constructor.
     * 
     * @param audio the audio activity object with which this runnable instance is associated
     * @param item the audio item for which track info loading is occurring
     */
    TrackInfoErrorRunnable(Audio178007 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Remove the Loading dialog.
        audio.removeDialog(3);
        
        // Initialize the loading state of the Track Info dialog.
        Audio178007.clearTrackInfoDialog(audio);
        // The reset happens before the fields are filled, so the values set below are not cleared.
        Audio178007.resetTrackInfoState(audio);
        
        // Set whatever values are available.
        audio.trackInfoTitle = item.title;
        // Empty strings instead of null keep the same shape as the null-metadata case in
        // TrackInfoMetadataCallback.
        audio.trackInfoArtworkUrl = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoLabel = "";
        audio.trackInfoDescription = item.description;
        
        // Load into dialog views.
        Audio178007.refreshTrackInfoViews(audio);

        // Set the "displayed" flag now that the dialog views have been populated.
        audio.trackInfoDisplayed = true;
        
        // Show the Track Information dialog.
        audio.showDialog(2);
        // This event label tells this fallback apart from the metadata path.
        EventTracker.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
