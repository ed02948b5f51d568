package com.belnorex.bible.king.james;

/**
 * Fills the owner's track info fields from media metadata, then shows the track info dialog.
 */
final class Audio178013MetadataCallback implements MetadataCallback {

    final Audio178013 owner;
    final AudioItem track;

    Audio178013MetadataCallback(Audio178013 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadata(final TrackMetadata meta) {
        // close the progress dialog
        owner.removeDialog(3);
        owner.removeTrackMetaMetadataQuery();

        owner.trackInfoTitle = track.title;
        // A null result leaves artist, album and year blank. Title and description always come
        // from the track.
        if (meta != null) {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum = meta.album;
            owner.trackInfoYear = meta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Cleanup runs after every field is set and before the state update, so the dialog shows
        // the cleaned values.
        owner.cleanupTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        // show the track info dialog
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
