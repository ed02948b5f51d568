/*
 * Fallback that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and stream fields blank. It logs an analytics event marked as an error.
 */
package com.belnorex.bible.king.james;

final class Audio177976$18 implements Runnable {
    final Audio177976 owner;
    final AudioItem item;

    Audio177976$18(Audio177976 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio177976.DIALOG_GETTING_TRACK_INFO);
        Audio177976.clearTrackInfo(this.owner);
        // Here the dialog is prepared before the fields are filled, and updateTrackInfoViews then
        // pushes the new values into the views.
        Audio177976.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio177976.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio177976.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
