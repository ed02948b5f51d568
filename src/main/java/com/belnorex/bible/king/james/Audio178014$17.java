package com.belnorex.bible.king.james;

final class Audio178014$17 implements MetadataCallback {
    final AudioItem item;
    final Audio178014 holyBible178014;
    
    Audio178014$17(final Audio178014 audio178014, final AudioItem item) {
        this.holyBible178014 = audio178014;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.holyBible178014.removeDialog(3);
        this.holyBible178014.resetTrackInfo();
        this.holyBible178014.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year left blank.
        if (trackMetadata != null) {
            this.holyBible178014.trackInfoArtist = trackMetadata.artist;
            this.holyBible178014.trackInfoAlbum = trackMetadata.album;
            this.holyBible178014.trackInfoYear = trackMetadata.year;
        }
        else {
            this.holyBible178014.trackInfoArtist = "";
            this.holyBible178014.trackInfoAlbum = "";
            this.holyBible178014.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.holyBible178014.trackInfoShoutcast = "";
        this.holyBible178014.trackInfoDescription = this.item.description;
        this.holyBible178014.refreshTrackInfo();
        this.holyBible178014.showingTrackInfo = true;
        this.holyBible178014.prepareTrackInfoView();
        this.holyBible178014.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
