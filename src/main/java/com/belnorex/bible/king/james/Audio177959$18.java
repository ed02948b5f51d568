/*
 * Fallback that shows the track-info dialog with only the item's title and description, leaving
 * every other field empty. It logs the event as an AssetFileDescriptor error. Unlike the metadata
 * callback, it prepares the view before setting the fields, not after refreshing them.
 */
package com.belnorex.bible.king.james;

final class Audio177959$18 implements Runnable {
    final Audio177959 activity;
    final AudioItem item;

    Audio177959$18(final Audio177959 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio177959.clearTrackInfoState(this.activity);
        Audio177959.prepareTrackInfoView(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio177959.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
