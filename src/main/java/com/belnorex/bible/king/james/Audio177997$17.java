/*
 * Fills the activity's track info fields for one item from the delivered metadata, then removes
 * dialog 3 and shows dialog 2. The title and description always come from the item; artist, album
 * and year come from the metadata, and the shoutcast field is always blanked.
 */
package com.belnorex.bible.king.james;

final class Audio177997$17 implements MetadataCallback {
    final Audio177997 audio;
    final AudioItem item;

    Audio177997$17(Audio177997 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // MetadataCallback interface method.
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null metadata is allowed: artist, album and year become empty strings, so the dialog
        // still shows the item's title and description.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields are filled before refreshTrackInfo and showDialog, so the dialog shows this
        // item.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
        // The MediaMetadata label marks this successful path in analytics.
        Analytics.trackEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
