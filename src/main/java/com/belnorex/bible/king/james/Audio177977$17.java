/*
 * Fills the track-info fields of an Audio177977 from one AudioItem and an optional TrackMetadata,
 * then shows dialog 2 and logs an analytics event. Dialog 3 is removed and the old info cleared
 * first, so no values from a previous track remain.
 */
package com.belnorex.bible.king.james;

final class Audio177977$17 implements MetadataCallback {
    final Audio177977 this$0;
    final AudioItem val$item;

    Audio177977$17(Audio177977 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this$0.removeDialog(3);
        Audio177977.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null metadata yields empty strings rather than nulls for artist, album and year.
        if (null != metadata) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        // Refreshes before preparing and showing the dialog, so the dialog is built from the new
        // values.
        Audio177977.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio177977.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
