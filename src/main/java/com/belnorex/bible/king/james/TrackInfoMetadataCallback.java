package com.belnorex.bible.king.james;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio177937 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio177937 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills the track info from the item and metadata, then replaces dialog 3 with dialog 2.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        // Reset comes first so no value from an earlier track remains.
        Audio177937.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio177937.showBibleText(this.owner);
        this.owner.showingTrackInfo = true;
        Audio177937.resetAutoHideTimer(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
