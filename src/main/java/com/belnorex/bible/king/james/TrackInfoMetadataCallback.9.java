package com.belnorex.bible.king.james;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio178006 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio178006 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year left blank.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        // The Shoutcast field and the data-source metadata are cleared so values from an earlier
        // track are not shown.
        this.owner.resetDatasourceHtmlMetadata();
        this.owner.showingTrackInfo = true;
        this.owner.restoreTrackInfoView();
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
