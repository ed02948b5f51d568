/*
 * Runnable that shows the track-info dialog using only the item's title and description. The
 * artist, album, year and shoutcast fields are left empty, and the event is logged under the
 * AssetFileDescriptor error label.
 */
package com.belnorex.bible.king.james;

final class Audio177995$18 implements Runnable {
    final Audio177995 activity;

    final AudioItem item;

    Audio177995$18(Audio177995 audio, AudioItem aItem) {
        this.activity = audio;
        this.item = aItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoView();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
