/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving the other
 * fields blank, and logs the event under an AssetFileDescriptor error label.
 */
package com.belnorex.bible.king.james;

final class Audio178004$18 implements Runnable
{
    final Audio178004 activity;

    final AudioItem item;

    Audio178004$18(Audio178004 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
