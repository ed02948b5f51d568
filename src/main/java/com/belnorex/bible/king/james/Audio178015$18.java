/*
 * Runnable that shows the track-info dialog for one item using only its title and description. The
 * artist, album, year and shoutcast fields are blanked so that values from an earlier track do not
 * show. It then logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.belnorex.bible.king.james;

final class Audio178015$18 implements Runnable {
    final Audio178015 activity;
    final AudioItem item;

    Audio178015$18(Audio178015 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        // The flag is set and the fields are filled before showDialog(2), so the dialog opens with
        // this item's values.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
