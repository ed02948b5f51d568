/*
 * Fills the activity's track info fields from MediaMetadata results and then swaps dialog 3 for
 * dialog 2. The title and description always come from the item, while artist, album and year come
 * from the metadata or are blank when it is null. Fields are set and refreshed before
 * prepareTrackInfoView and showDialog, and an analytics event tagged MediaMetadata is logged.
 */
package com.belnorex.bible.king.james;

final class Audio178014$17 implements MetadataCallback {
    final AudioItem item;
    final Audio178014 activity;
    
    Audio178014$17(final Audio178014 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared in both branches, since this source never supplies a Shoutcast value.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoView();
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
