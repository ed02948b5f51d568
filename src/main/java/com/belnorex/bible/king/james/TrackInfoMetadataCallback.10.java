package com.belnorex.bible.king.james;

/**
 * Fills the activity's track-info fields from the received metadata and the item, then shows
 * dialog 2.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    
    final Audio178007 audio;
    final AudioItem item;
    
    /**
     * Constructor.
     * 
     * @param audio the audio activity object with which this callback instance is associated
     * @param item the audio item for which track info loading is occurring
     */
    TrackInfoMetadataCallback(Audio178007 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata featuredTrackMetadata) {
        
        // Remove the Loading dialog.
        audio.removeDialog(3);
        
        // Initialize the loading state of the Track Info dialog.
        Audio178007.clearTrackInfoDialog(audio);
        
        // The title and description always come from the item, whether or not metadata arrived.
        audio.trackInfoTitle = item.title;
        
        // Take the metadata values when available.
        if (featuredTrackMetadata != null) {
            audio.trackInfoArtworkUrl = featuredTrackMetadata.artworkUrl;
            audio.trackInfoAlbum = featuredTrackMetadata.album;
            audio.trackInfoArtist = featuredTrackMetadata.artist;
        } else {
            // With null metadata, fields get empty strings rather than null, matching
            // TrackInfoErrorRunnable.
            audio.trackInfoArtworkUrl = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
        }
        // No label comes from metadata, so it is always cleared.
        audio.trackInfoLabel = "";
        audio.trackInfoDescription = item.description;
        
        // Load into dialog views.
        Audio178007.refreshTrackInfoViews(audio);
        
        // Set the "displayed" flag now that the dialog views have been populated.
        audio.trackInfoDisplayed = true;
        
        // Show the Track Information dialog.
        Audio178007.resetTrackInfoState(audio);
        // Here the state is reset after the views are refreshed. TrackInfoErrorRunnable resets
        // before setting fields.
        audio.showDialog(2);
        EventTracker.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
