/*
 * Metadata callback that fills the outer activity's track info fields from the result and opens
 * dialog 2 after removing dialog 3. Title and description always come from the track itself.
 */
package com.belnorex.bible.king.james;

final class Audio177999$17 implements MetadataCallback {
    final Audio177999 outer;
    final AudioItem track;

    Audio177999$17(Audio177999 outer, AudioItem track) {
        super();

        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata data) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = track.title;

        // Null metadata leaves artist, album and year blank instead of failing.
        if (data != null) {
            outer.trackInfoArtist = data.artist;
            outer.trackInfoAlbum = data.album;
            outer.trackInfoYear = data.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        // The dialog is prepared only after every field is set and refreshed.
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
