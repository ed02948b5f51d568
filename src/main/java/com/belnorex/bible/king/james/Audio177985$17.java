/*
 * Fills the activity's track-info fields for one item from a metadata result, then shows dialog 2
 * and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177985$17 implements MetadataCallback {
    final Audio177985 activity;
    final AudioItem item;

    Audio177985$17(final Audio177985 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dialog 3 is removed and the old info is cleared before the new values are set. Null
        // metadata leaves artist, album and year empty, while the title and description always
        // come from the item.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        // The dialog is prepared only after the fields are updated and showingTrackInfo is set,
        // and just before showDialog(2).
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
