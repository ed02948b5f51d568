/*
 * Metadata callback that closes the "getting track info" dialog, clears the owner's track-info
 * fields and fills them from the item and the received metadata. It then refreshes the views,
 * prepares and shows the track-info dialog, and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177976$17 implements MetadataCallback {
    final Audio177976 owner;
    final AudioItem item;

    Audio177976$17(Audio177976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(Audio177976.DIALOG_GETTING_TRACK_INFO);
        Audio177976.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year blank, so the dialog still opens with the
        // item's title and description.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio177976.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio177976.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(Audio177976.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
