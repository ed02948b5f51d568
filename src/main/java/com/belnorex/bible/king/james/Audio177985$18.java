/*
 * Shows dialog 2 with only the item's title and description, leaving every metadata field empty,
 * and logs the AssetFileDescriptor error label.
 */
package com.belnorex.bible.king.james;

final class Audio177985$18 implements Runnable {
    final Audio177985 activity;
    final AudioItem item;

    Audio177985$18(final Audio177985 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike the metadata callback, this prepares the dialog before the fields are filled.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
