package com.belnorex.bible.king.james;

/**
 * Shows the track info dialog once the track metadata have been read.
 */
final class MetadataResultCallback implements MetadataCallback 
{
    final Audio178002 owner;
    final AudioItem track;

    MetadataResultCallback(Audio178002 owner, AudioItem track) 
    {
        this.owner = owner;
        this.track = track;
    }
    
    /**
     * Called when track metadata have been loaded.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) 
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = track.title;
        // When metadata is null, the fields get empty strings, never null.
        if (metadata != null) 
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } 
        else 
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path never provides a shoutcast value.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfo();
        // The flag is set before the dialog is shown.
        owner.showingTrackInfo = true;
        owner.removeTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
