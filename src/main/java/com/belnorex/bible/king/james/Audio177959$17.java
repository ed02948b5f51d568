/*
 * Metadata callback that closes dialog 3, resets the activity's track-info state, and fills the
 * fields from the item's title and description plus the metadata's artist, album and year. It then
 * refreshes the fields, sets showingTrackInfo, shows dialog 2 and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177959$17 implements MetadataCallback {
    final Audio177959 activity;
    final AudioItem item;

    Audio177959$17(final Audio177959 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio177959.clearTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings while the title and
        // description still come from the item.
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
        Audio177959.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio177959.prepareTrackInfoView(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
