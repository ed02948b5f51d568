/*
 * Fallback after a failed metadata read: it removes dialog 3 and shows dialog 2 with only the
 * item's title and description, leaving artist, album, year and Shoutcast blank. Unlike the
 * metadata path, prepareTrackInfoView runs before the fields are filled, and the analytics event
 * is labelled with the error.
 */
package com.belnorex.bible.king.james;

final class Audio178014$18 implements Runnable {
    final AudioItem item;
    final Audio178014 activity;
    
    Audio178014$18(final Audio178014 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
