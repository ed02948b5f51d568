package com.belnorex.bible.king.james;

/**
 * Fills the track info fields from the metadata, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio177972 outer;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio177972 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        Audio177972.access$4900(outer);
        // Set track info metadata.
        outer.trackTitle = item.title;
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackYear = metadata.year;
        }
        else {
            // Null metadata clears artist, album and year, so values from an earlier track are not
            // shown.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio177972.access$4700(outer);
        outer.showingTrackInfo = true;
        Audio177972.access$5100(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
