package com.belnorex.bible.king.james;

final class MetadataReadyCallback implements MetadataCallback
{
    final Audio177986 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 opens.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;

        // Null metadata leaves artist, album and year blank rather than keeping values from the
        // previous track.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The views are refreshed from the fields set above before the dialog is prepared and
        // shown.
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    MetadataReadyCallback(Audio177986 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }
}
