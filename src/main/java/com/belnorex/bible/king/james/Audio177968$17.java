/*
 * Fills the owning Audio177968's track-info fields from one AudioItem and its metadata, then
 * removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177968$17 implements MetadataCallback {
    final Audio177968 this$0;
    final AudioItem val$audioItem;

    Audio177968$17(Audio177968 playlistActivity, AudioItem audioItem) {
        this.this$0 = playlistActivity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        Audio177968.resetTrackInfoFields(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, since this path never has stream data.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // The views are refreshed only after every field is set, so they show the values assigned
        // above.
        Audio177968.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio177968.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
