/*
 * Fills the activity's track-info fields when metadata arrives, shows dialog 2 in place of dialog
 * 3, then logs the event. Artist, album and year come from trackMetadata, or become empty strings
 * when it is null; title and description always come from the item, and the shoutcast field is
 * always emptied.
 */
package com.belnorex.bible.king.james;

final class Audio177906$17 implements MetadataCallback {
    final Audio177906 activity;
    final AudioItem item;

    Audio177906$17(Audio177906 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        // Clearing runs before any field is set and the views are refreshed after all are set, so
        // nothing set here is wiped.
        Audio177906.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio177906.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio177906.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
