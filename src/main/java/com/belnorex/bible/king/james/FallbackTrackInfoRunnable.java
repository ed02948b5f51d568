package com.belnorex.bible.king.james;

/**
 * The fallback Runnable object used when track metadata is not available
 */
final class FallbackTrackInfoRunnable implements Runnable
{
    final Audio178002 owner;
    final AudioItem track;

    FallbackTrackInfoRunnable(Audio178002 owner, AudioItem track) 
    {
        this.owner = owner;
        this.track = track;
    }

    /**
     * Shows the track info dialog without metadata.
     */
    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // In this path the old dialog is removed before the fields are filled, unlike in
        // MetadataResultCallback.
        owner.removeTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        // Only the title and description come from the track. Every other field is blank.
        owner.showDialog(2);
        // This label tells the fallback path apart from the MediaMetadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
