/*
 * Shows the track-info dialog in place of dialog 3 with only the item's title and description,
 * every other field set to an empty string, and logs the event under an error label.
 */
package com.belnorex.bible.king.james;

final class Audio177906$18 implements Runnable {
    final Audio177906 activity;
    final AudioItem item;

    Audio177906$18(Audio177906 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio177906.clearTrackInfo(this.activity);
        Audio177906.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Refreshing after the fields are set makes the views show these values.
        Audio177906.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
