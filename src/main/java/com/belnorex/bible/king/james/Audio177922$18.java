/*
 * Fallback that shows the track info dialog with only the item's title and description, with every
 * other field blanked, and logs the error event. Unlike the metadata callback, it calls
 * prepareTrackInfoDialog before the fields are set and the views are updated.
 */
package com.belnorex.bible.king.james;

final class Audio177922$18 implements Runnable {
    final Audio177922 activity;
    final AudioItem item;

    Audio177922$18( Audio177922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog( 3);
        activity.clearTrackInfoFields();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog( 2);
        Analytics.trackEvent( "Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
