/*
 * Receives a track's metadata for Audio177927: it removes dialog 3, fills the track-info fields
 * from the stored AudioItem and the metadata, binds them, marks track info as showing, shows
 * dialog 2 and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177927$17
implements MetadataCallback {
    final Audio177927 audio;
    final AudioItem item;

    Audio177927$17(Audio177927 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year empty, while title and description still
        // come from the item.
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
        this.audio.bindTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
