package com.belnorex.bible.king.james;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final AudioItem item;
    final Audio177940 audio;

    TrackInfoMetadataCallback(Audio177940 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata data) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (data != null) {
            audio.trackInfoArtist = data.artist;
            audio.trackInfoAlbum = data.album;
            audio.trackInfoYear = data.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        // Set before refreshControls so the controls reflect the open track info.
        audio.showingTrackInfo = true;
        audio.refreshControls();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
            "MediaMetadata");
    }

}
